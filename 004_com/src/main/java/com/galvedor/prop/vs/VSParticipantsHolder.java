package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holder of the participants of a VirtualSpace (one for each VirtualSpace, see
 * {@link VirtualSpace#getParticipantsHolder()}): the panels (and other containers) whose {@link VSParticipant}
 * references the VirtualSpace. The participants register themselves when the references of the application are
 * resolved; the holder of a virtualized VirtualSpace has none, the participants are those of the non-virtualized
 * one.
 */
public class VSParticipantsHolder extends PropCnr {

	/**
	 * The registered participants, not copied to clones.
	 */
	private transient CopyOnWriteArrayList<PropCnr> participants = new CopyOnWriteArrayList<>();

	/**
	 * Constructor
	 */
	public VSParticipantsHolder() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSParticipantsHolder(Atom propName) {
		super(propName);
	}

	@Override
	public VSParticipantsHolder clone() throws CloneNotSupportedException {
		VSParticipantsHolder clone = (VSParticipantsHolder)super.clone();
		clone.participants = new CopyOnWriteArrayList<>();
		return clone;
	}

	/**
	 * Registers a participant.
	 *
	 * @param participant
	 *            the participant, e.g. a panel
	 * @return true if added, false if already registered
	 */
	public boolean addParticipant(PropCnr participant) {
		return participants.addIfAbsent(participant);
	}

	/**
	 * Unregisters a participant.
	 *
	 * @param participant
	 *            the participant
	 * @return true if it was registered
	 */
	public boolean removeParticipant(PropCnr participant) {
		return participants.remove(participant);
	}

	/**
	 * Returns the registered participants of a class, e.g. the panels.
	 *
	 * @param type
	 *            the class of the participants
	 * @return a new array of the participants of the class that are not disposed
	 */
	@SuppressWarnings("unchecked")
	public <P> P[] getParticipants(Class<P> type) {
		ArrayList<P> list = new ArrayList<>();
		for (PropCnr participant : participants) {
			if (type.isInstance(participant) && !participant.isDisposed()) {
				list.add(type.cast(participant));
			}
		}
		return list.toArray((P[])Array.newInstance(type, list.size()));
	}
}
