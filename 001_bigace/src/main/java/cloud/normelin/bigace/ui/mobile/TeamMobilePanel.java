/*
 * Team panel on navigation page 2. When the team list is created, each group from TeamMembers is
 * emptied and refilled with one row per member, icon included. Tapping a row calls
 * mainVS.showTeamMember for that member.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.TeamMember;
import cloud.normelin.bigace.TeamMembers;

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
public class TeamMobilePanel extends EveryMobilePanel {

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated(final UICreateEvent event) throws ValueConversionException {
		super.onPanelCreated(event, 2);
	}

	@OnUICreate(name = "$components/body/$components/center/$components/team")
	public void onListCreated(final UICreateEvent event) {
		final VirtualSpace vs = event.getVirtualSpace();
		// A VirtualSpace that is not virtualized counts as an error, while a list that is not
		// virtualized just gets no rows.
		if (!vs.isPropVirtualized())
			throw new RuntimeException("Shouldn't be: " + "VirtualSpace not virtualized!");
		final MList list = (MList) event.getSource();
		if (!list.isPropVirtualized())
			return;
		// Groups are found in the list by their map key, and rows follow the iteration order of
		// each member map.
		for (final Map.Entry<String, Map<String, TeamMember>> groups : TeamMembers.getInstance().groups.entrySet()) {
			final MLGroup group = list.getGroup(groups.getKey());
			// Existing rows are cleared first so that a repeated create doesn't show members
			// twice.
			if (group.getAll().length > 0)
				group.removeAll();
			for (final TeamMember member : groups.getValue().values()) {
				final MLSimple item = new MLSimple(member.name, true);
				item.setIcon(member.getIcon());
				item.addListener(m -> mainVS.showTeamMember(member));
				group.add(item);
			}
		}
	}
}
