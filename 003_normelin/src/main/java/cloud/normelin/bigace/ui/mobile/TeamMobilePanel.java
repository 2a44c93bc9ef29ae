/*
 * Builds the mobile team list from TeamMembers. The panel itself only runs the common mobile
 * setup, while the list's own creation event fills one list group per TeamMembers group and makes
 * each item open that member's page.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.TeamMember;
import cloud.normelin.bigace.TeamMembers;
import cloud.normelin.bigace.ui.Panels;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.mlist.MLGroup;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.prop.ui.mlist.MList;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.Map;

@UI(ref = "BIGACE:/panel/Mobile/team-mobile")
public class TeamMobilePanel extends EveryMobilePanel
{
	@Override
	@OnUICreate(name = "")
	public void onPanelCreated( final UICreateEvent event ) throws ValueConversionException { super.onPanelCreated(event, Panels.TEAM); }

	@OnUICreate(name = "$components/body/$components/center/$components/team")
	public void onListCreated( final UICreateEvent event )
	{
		VirtualSpace vs = event.getVirtualSpace();
		// A non-virtualized VirtualSpace is treated as impossible and fails loudly; a
		// non-virtualized list is just skipped.
		if ( !vs.isPropVirtualized() ) throw new RuntimeException("Shouldn't be: VirtualSpace not virtualized!");
		MList list = event.getSource();
		if ( !list.isPropVirtualized() ) return;
		// Fill each group in this list
		for ( Map.Entry<String,Map<String,TeamMember>> groups : TeamMembers.getInstance().groups.entrySet() )
		{
			MLGroup group = list.getGroup(groups.getKey());
			// Clearing first means a repeated creation event refreshes the group instead of
			// appending duplicates.
			if ( group.getAll().length > 0 ) // Clear any previous items of the group
				group.removeAll();
			for ( TeamMember member : groups.getValue().values() )
			{
				MLSimple item = new MLSimple(member.name, true);
				item.setIcon(member.getIcon());
				// Each listener captures its own loop member, so clicking an item shows the member
				// it was built from.
				item.addListener(mlItem->mainVS.showTeamMember(member));
				group.add(item);
			}
		}
	}
}
