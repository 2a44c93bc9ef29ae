/*
 * Shows the mobile science panel and opens the reference pages its links point to. A static block
 * turns the flat key/page array into a fixed lookup map once per class load. Each annotated link
 * component, whose property name equals a key, reaches onLink, which looks up the page and hands
 * it to mainVS.openExternalLink. The profile icon and the byline both show the same team member.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.ui.Panels;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@UI(ref = "BIGACE:/panel/Mobile/science-mobile")
public class ScienceMobilePanel extends EveryMobilePanel
{
	/**
	 * Entries alternate key then page, so the array needs an even length, and each key must match
	 * a component name in the onLink annotations; a page beginning with '*' is opened with inside
	 * set to false.
	 */
	private static final String SCIENCE_PAGES[] =
			{
					"ipcc", "https://www.ipcc.ch/srocc/",
					"ch9", "https://www.ipcc.ch/report/ar6/wg1/chapter/chapter-9/",
					"amplify", "https://www.sciencedirect.com/science/article/abs/pii/S0921818111000397",
					"barents", "https://www.nature.com/articles/s41598-022-13568-5",
					"temperature", "https://polarresearch.net/index.php/polar/article/view/3614/11069",
					"shrinking", "*https://www.researchgate.net/publication/225692535_The_Arctic's_rapidly_shrinking_sea_ice_cover_A_research_synthesis",
					"sweating", "https://sealevel.nasa.gov/news/255/sweating-the-details-the-interplay-of-climate-glaciers-and-sea-level/",
					"changeFeedback", "*https://iopscience.iop.org/article/10.1088/1748-9326/11/4/040201/meta",
					"emissions", "*https://www.nature.com/articles/s43017-021-00230-3",
					"forecast", "*https://research.fs.usda.gov/download/treesearch/33235.pdf",
					"caff", "https://www.arcticbiodiversity.is",
					"microplastics", "https://pubmed.ncbi.nlm.nih.gov/31453336/",
					"contaminants", "https://www.sciencedirect.com/science/article/pii/S0160412024003635",
					"ips", "https://arctic-council.org/about/indigenous-peoples-secretariat/",
					"declaration", "*https://www.ohchr.org/en/indigenous-peoples/un-declaration-rights-indigenous-peoples",
					"slowdown", "https://www.researchgate.net/publication/274407254_Exceptional_twentieth-Century_slowdown_in_Atlantic_Ocean_overturning_circulation",
					"weather", "https://agupubs.onlinelibrary.wiley.com/doi/full/10.1029/2012gl051000"
			};

	private static final Map<String, String> sciencePages;
	static
	{
		// Initial capacity is the array length halved, the number of pairs.
		HashMap<String, String> map = new HashMap<>(SCIENCE_PAGES.length/2);
		// Both index increments happen inside put, key first then page, because Java evaluates
		// arguments left to right; an odd-length array would throw ArrayIndexOutOfBoundsException
		// on the last key.
		for ( int i=0, c=SCIENCE_PAGES.length; i<c; )
			map.put(SCIENCE_PAGES[i++], SCIENCE_PAGES[i++]);
		// Wrapped as unmodifiable so the shared static map cannot change after class
		// initialization.
		sciencePages = Collections.unmodifiableMap(map);
	}

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated(final UICreateEvent event ) throws ValueConversionException
	{
		super.onPanelCreated(event, Panels.SCIENCE);
	}

	@OnUIAction(name = "$components/body/$components/center/$components/weather")
	@OnUIAction(name = "$components/body/$components/center/$components/slowdown")
	@OnUIAction(name = "$components/body/$components/center/$components/declaration")
	@OnUIAction(name = "$components/body/$components/center/$components/ips")
	@OnUIAction(name = "$components/body/$components/center/$components/contaminants")
	@OnUIAction(name = "$components/body/$components/center/$components/microplastics")
	@OnUIAction(name = "$components/body/$components/center/$components/caff")
	@OnUIAction(name = "$components/body/$components/center/$components/forecast")
	@OnUIAction(name = "$components/body/$components/center/$components/emissions")
	@OnUIAction(name = "$components/body/$components/center/$components/changeFeedback")
	@OnUIAction(name = "$components/body/$components/center/$components/sweating")
	@OnUIAction(name = "$components/body/$components/center/$components/shrinking")
	@OnUIAction(name = "$components/body/$components/center/$components/temperature")
	@OnUIAction(name = "$components/body/$components/center/$components/barents")
	@OnUIAction(name = "$components/body/$components/center/$components/amplify")
	@OnUIAction(name = "$components/body/$components/center/$components/ch9")
	@OnUIAction(name = "$components/body/$components/center/$components/ipcc")
	public void onLink(final UIActionEvent event )
	{
		String id = event.getSource().getPropName(); // e.g. "weather"
		String page = sciencePages.get(id);
		// A key missing from the map means an annotation has no matching pair; it is logged as
		// SEVERE and nothing is opened.
		if (page == null )
			ILog.SEVERE(getClass(), "Incorrect page mapping on SCIENCE page, id not found: "+id);
		else
		{
			// Example: the "shrinking" entry starts with '*', so inside is false and the star is
			// cut off before opening; "weather" has no star and opens with inside true.
			boolean inside = page.charAt(0) != '*'; // A leading '*' marks a link that is not opened inside
			if ( !inside ) page = page.substring(1);
			mainVS.openExternalLink(page,inside);
		}
	}

	@OnUIAction(name = "$components/profileIcon")
	public void onTeamMemberImageAction( final UIActionEvent event ) { mainVS.showTeamMember(mainVS.scienceMember1); }

	@OnUIAction(name = "$components/body/$components/center/$components/byLineAbsCnr/$components/byLine")
	public void onByLineClicked( final UIActionEvent event ) { mainVS.showTeamMember(mainVS.scienceMember1); }
}
