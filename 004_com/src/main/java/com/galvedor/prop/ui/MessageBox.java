/*
 * A volatile prop container, never written to XML, that stores a message box's title, message,
 * icon character and numbered button texts as props and reports the outcome to reply listeners.
 * messageBox() fills the props and can register a listener, show() and cancel() send remote events
 * 1 and 2, and a remote reply or a client-session dispose delivers a code to the listeners. Each
 * listener set is delivered at most once, because delivery clears it first.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.prop.Atom;
import com.galvedor.prop.CharProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

public class MessageBox extends PropCnr implements IClientSessionDisposeListener, IMessageBox {

    private GenericListener<IMessageBoxReply> replyListeners;
    private MessageBox appSessionMessageBox;

    public MessageBox() {
        setPropVolatile();
    }

    @Override
    protected boolean shouldSerializeToXML(int contextID) {
        return false;
    }

    public MessageBox getAppSessionMessageBox() {
        return appSessionMessageBox;
    }

    @Override
    public MessageBox clone() {
        try {
            MessageBox clone = (MessageBox) super.clone();

            // The plain clone starts with no reply listeners, so a reply on the copy does not
            // reach listeners registered on this box.
            clone.replyListeners = null;
            return clone;
        }
        catch (CloneNotSupportedException cnse) {
            throw new InternalError("Shouldn't be", cnse);
        }
    }

    public MessageBox cloneWithListeners () {
        try {
            MessageBox clone = (MessageBox) super.clone();

            // Unlike clone(), the listener field is left as super.clone produced it, and the copy
            // records this box as its app-session box.
            clone.appSessionMessageBox = this;
            return clone;
        }
        catch (CloneNotSupportedException cnse) {
            throw new InternalError("Shouldn't be", cnse);
        }
    }

    @Override
    public void onDispose(IClientSessionGyro clientGyro) {
        // Session disposal delivers code -2, so pending listeners are still released when no reply
        // arrives.
        fireReplies(-2);
    }

    public synchronized boolean addReplyListener(IMessageBoxReply replyListener) {
        if (replyListeners == null)
            replyListeners = new GenericListener<>(IMessageBoxReply.class);
        return replyListeners.addListener(replyListener);
    }

    public boolean removeReplyListener(IMessageBoxReply replyListener) {
        GenericListener<IMessageBoxReply> repLst = replyListeners;
        // Reads the field once without locking; with no set created yet the result is false.
        return repLst != null ? repLst.removeListener(replyListener) : false;
    }

    @Override
    public void messageBox(final IMessageBoxReply replyListener, final Icon icon, final KString title, final KString message, final KString... buttons) {
        if (icon == null)
            throw new NullPointerException("icon is null");
        if (message == null)
            throw new NullPointerException("message is null");
        // The listener is registered before the button checks below, so it stays registered even
        // if a null button throws.
        if (replyListener != null)
            addReplyListener(replyListener);

        setPropValue(Atom.TITLE, title, KStringProp.class);
        setPropValue(Atom.MESSAGE, message, KStringProp.class);
        setPropValue(Atom.ICON, Character.valueOf(icon.getChar()), CharProp.class);

        // Buttons are stored from last to first, for example two buttons set "button.1" then
        // "button.0", so a null entry throws after the higher-indexed buttons are already set.
        for (int i = buttons.length; --i >= 0;) {
            KString db = buttons[i];

            if (db == null)
                throw new NullPointerException("buttons["+i+"] is null");
            setPropValue("button." + i, db, KStringProp.class);
        }
    }

    public KString getTitle() {
        return getPropValue(Atom.TITLE, KString.class);
    }

    public String getTitlePlainString() {
        KString tmp = getTitle();
        return tmp != null ? tmp.getPLAINString(null) : null;
    }

    public KString getMessage() {
        return getPropValue(Atom.MESSAGE, KString.class);
    }

    public String getMessagePlainString() {
        KString tmp = getMessage();
        return tmp != null ? tmp.getPLAINString(null) : null;
    }

    public void show() {
        triggerRemoteEvent(1);
    }

    @Override
    public void onRemoteEvent(RemoteEvent revt) {
        // The remote local ID is shifted down by one before delivery, for example ID 1 becomes
        // reply code 0.
        fireReplies(revt.getLocalID() - 1);
    }

    private void fireReplies(final int code) {
        GenericListener<IMessageBoxReply> repLst;

        // Taking and clearing the set under the lock means only one of two concurrent deliveries
        // gets it, and listeners then run outside the lock.
        synchronized(this) {
            repLst = replyListeners;
            replyListeners = null;
        }
        if (repLst != null)
            repLst.forEach(l -> l.onMessageBoxReply(code));
    }

    public void cancel() {
        synchronized(this) {
            // Cancelling drops the pending listeners without calling them, unlike a reply or
            // disposal.
            replyListeners = null;
        }
        triggerRemoteEvent(2);
    }
}
