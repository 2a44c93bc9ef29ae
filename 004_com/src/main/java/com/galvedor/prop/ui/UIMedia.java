package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.Size;
import com.galvedor.api.ui.IUIMediaListener;
import com.galvedor.api.ui.UIMediaEvent;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.Objects;

/**
 * The UIMedia class enables the integration of media playback or media reception in GUI layout objects.
 * 
 * @see PropCnr
 * @see UIComp
 * @see UIRoot
 * @see UILayout
 */
public class UIMedia extends UIComp implements IUIContextMenuOwner
{
   private GenericListener<IUIMediaListener>   listeners;
   private int                                 requestCounter;

   
   /**
    * Constructor.
    */
   public UIMedia()
   {
   }

   public UIMedia(Atom propID)
   {
      super(propID);
   }

   public UIMedia(Atom propID, GProp<?>[] properties)
         throws PropException
   {
      super(propID, properties);
   }

   
   /** 
    * Returns the reference string of the AssetReference of this UIMedia Prop instance. 
    * 
    * @return The reference string, or null if there is no AssetReference.
    */
   public String getAssetReferenceString()
   {
      AssetReference ar = getAssetReference();
      return (ar != null) ? ar.getReference() : null;
   }

   /** 
    * Returns the AssetReference value of this UIMedia Prop instance. 
    * 
    * @return The AssetReference value of this instance or null.
    */
   public AssetReference getAssetReference()
   {
      return getProp("source", AssetReference.class);
   }

   /**
    * Sets the asset reference.
    * 
    * @param assetReference asset reference
    * @return true if asset reference and target path are valid, otherwise false.
    * @see AssetReference#setPropValue(String)
    * @see AssetReference#getTargetReference()
    * @see FileURIPropCnr#getURL()
    */
   public boolean setAssetReference(String assetReference) throws PropException
   {
      AssetReference ar = getAssetReference();
      if (ar == null)
      {
         if (!setProp(new AssetReference(Atom.get("source"), assetReference)))
            return false;
         ar = getProp("source", AssetReference.class);
      }
      else
      {
         if (!ar.setPropValue(assetReference))
            return false;
      }
      
      FileURIPropCnr targetRef = ar.getTargetReference();
      return (targetRef != null && targetRef.getURL() != null);
   }
   
   public boolean requestMediaInfo(IUIMediaListener callback)
   {
      return this.sendCommand(0, new PropCnr(Atom.SYSTEM), Objects.requireNonNull(callback, "callback is null"));
   }

   public boolean play()
   {
      return this.play(null);
   }
   
   /**
    * Starts the playback.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false
    */
   public boolean play(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setInt("s", 0);
      return this.sendCommand(1, command, callback);
   }

   public boolean pause()
   {
      return this.pause(null);
   }
   
   /**
    * Pauses the playback.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false
    */
   public boolean pause(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setInt("s", 1);
      return this.sendCommand(1, command, callback);
   }
   
   public boolean load()
   {
      return this.load(null);
   }
   
   /**
    * Loads the media resource.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false
    */
   public boolean load(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setInt("s", 2);
      return this.sendCommand(1, command, callback);
   }
   
   public boolean setMuted(boolean mute)
   {
      return this.setMuted(mute, null);
   }
   
   /**
    * Sets the mute state.
    * 
    * @param mute the new mute state.
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean setMuted(boolean mute, IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setBool("m", mute);
      return this.sendCommand(2, command, callback);
   }
   
   public boolean setVolume(int volume)
   {
      return this.setVolume(volume, null);
   }
   
   /**
    * Sets the volume.
    * 
    * @param volume the new volume level (range 0-100).
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean setVolume(int volume, IUIMediaListener callback)
   {
      if (volume < 0 || volume > 100)
         throw new IllegalArgumentException("Invalid volume range (0-100): " + volume);
      
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setInt("v", volume);
      return this.sendCommand(3, command, callback);
   }
   
   public boolean increaseVolume()
   {
      return this.increaseVolume(null);
   }
   
   /**
    * Increases the volume.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean increaseVolume(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setInt("v", -2);
      return this.sendCommand(3, command, callback);
   }
   
   public boolean decreaseVolume()
   {
      return this.decreaseVolume(null);
   }
   
   /**
    * Decreases the volume.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean decreaseVolume(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setInt("v", -3);
      return this.sendCommand(3, command, callback);
   }
   
   public boolean setPosition(double seconds)
   {
      return this.setPosition(seconds, null);
   }
   
   /**
    * Sets the playback position. 
    * 
    * @param seconds the new playback position.
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean setPosition(double seconds, IUIMediaListener callback)
   {
      if (seconds < 0)
         throw new IllegalArgumentException("position is negative");
      
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setNumber("p", seconds);
      return this.sendCommand(4, command, callback);
   }

   public boolean skip(double seconds)
   {
      return this.skip(seconds, null);
   }
   
   /**
    * Skips seconds from the current playback position. 
    * 
    * @param seconds the number of seconds to skip. The value must be in the range: 1-500
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean skip(double seconds, IUIMediaListener callback)
   {
      if (seconds < 1 || seconds > 500)
         throw new IllegalArgumentException("Invalid seconds range (1-500): " + seconds);
      
      PropCnr command = new PropCnr(Atom.SYSTEM);
      // relative skip is encoded below -1
      command.setNumber("p", seconds - 501.0);
      return this.sendCommand(4, command, callback);
   }
   
   public boolean rewind(double seconds)
   {
      return this.rewind(seconds, null);
   }
   
   /**
    * Decreases the current playback position by a number of seconds. 
    * 
    * @param seconds the number of seconds to subtract from the current playback position. 
    * The value must be in the range: 1-500
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean rewind(double seconds, IUIMediaListener callback)
   {
      if (seconds < 1 || seconds > 500)
         throw new IllegalArgumentException("Invalid seconds range (1-500): " + seconds);
      
      PropCnr command = new PropCnr(Atom.SYSTEM);
      // relative rewind is encoded below the relative skips
      command.setNumber("p", -501.0 - seconds);
      return this.sendCommand(4, command, callback);
   }
   
   public boolean setPlaybackRate(double rate)
   {
      return this.setPlaybackRate(rate, null);
   }
   
   /**
    * Sets the playback rate multiplier for playback. Range 0-20.
    * 
    * @param rate multiplier
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean setPlaybackRate(double rate, IUIMediaListener callback)
   {
      if (rate < 0 || rate > 20)
         throw new IllegalArgumentException("Invalid rate range (0-100): " + rate);
      
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setNumber("r", rate);
      return this.sendCommand(5, command, callback);
   }
   
   public boolean increasePlaybackRate()
   {
      return this.increasePlaybackRate(null);
   }
   
   /**
    * Increases the playback rate.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean increasePlaybackRate(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setNumber("r", -2.0);
      return this.sendCommand(5, command, callback);
   }
   
   public boolean decreasePlaybackRate()
   {
      return this.decreasePlaybackRate(null);
   }

   /**
    * Decreases the playback rate.
    * 
    * @param callback listener notified of the response, or null
    * @return true if the command is acknowledged otherwise false.
    */
   public boolean decreasePlaybackRate(IUIMediaListener callback)
   {
      PropCnr command = new PropCnr(Atom.SYSTEM);
      command.setNumber("r", -3.0);
      return this.sendCommand(5, command, callback);
   }

   private boolean sendCommand(final int remoteEventID, final PropCnr command, final IUIMediaListener callback)
   {
      if (this.isDisposed())
         return false;
      
      int noticeID = 0;
      if (callback != null)
      {
         synchronized (this)
         {
            if (++this.requestCounter == 0)
               ++this.requestCounter;
            noticeID = this.requestCounter;
         }
         command.setLong("id", noticeID);
      }
      this.triggerRemoteEvent(remoteEventID, command);
      
      // listen to remote event with matching id
      if (callback != null)
      {
         final int callbackID = noticeID; // clone by value because local variables must not be changed
         addPropListener(new EventListener()
               {  
                  @Override
                  public void onEvent(GEvent event)
                  {
                     // 99: remote event
                     if (event.getEventID() != 99 || !(event instanceof RemoteEvent))
                        return;
                     RemoteEvent re = (RemoteEvent)event;
                     if (re.getLocalID() != remoteEventID)
                        return; // wrong command
                     final PropCnr parms = re.getParameters();
                     if (parms == null)
                        return;
                     int id = (int)parms.getLong("id");
                     if (id != callbackID)
                        return; // not the command that is expected
                     
                     UIMedia.this.removePropListener(this);
                     callback.onMediaEvent(new UIMediaEvent(UIMedia.this, parms));
                  }
               });
      }
      return true;
   }
   
   public boolean addListener(IUIMediaListener listener)
   {
      GenericListener<IUIMediaListener> genericListeners = this.listeners;
      if (genericListeners == null)
      {
         synchronized (this)
         {
            if ((genericListeners = this.listeners) == null)
               genericListeners = this.listeners = new GenericListener<>(IUIMediaListener.class);
         }
      }
      boolean firstListener = !genericListeners.hasListeners();
      if (genericListeners.addListener(listener))
      {
         if (firstListener)
            this.triggerRemoteEvent(6);
         return true;
      }
      return false;
   }

   public boolean removeListener(IUIMediaListener listener)
   {
      GenericListener<IUIMediaListener> genericListeners = this.listeners;
      if (genericListeners != null && genericListeners.removeListener(listener))
      {
         if (!genericListeners.hasListeners())
            this.triggerRemoteEvent(7);
         return true;
      }
      return false;
   }
   
   @Override
   public void onRemoteEvent(RemoteEvent event)
   {
      switch (event.getLocalID())
      {
         case 9:
         {
            final GenericListener<IUIMediaListener> genericListeners = this.listeners;
            if (genericListeners == null)
               break;
            final UIMediaEvent uiMediaEvent = new UIMediaEvent(this, event.getParameters());
            genericListeners.forEach((IUIMediaListener listener) -> listener.onMediaEvent(uiMediaEvent));
            break;
         }
         
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            break; // do nothing
             
         default:
            super.onRemoteEvent(event);
      }
   }

   @Override
   public final int getDeviceType()
   {
      return 0;
   }
   
   @Override
   public boolean isMobileContextMenuSupported()
   {
      return false;  // do not show context menu items on mobile devices 
   }

   
   @Override
   public boolean hasImplicitAlignFillX()
   {
      return true;
   }
   
   @Override
   public boolean hasImplicitAlignFillY()
   {
      return true;
   }   
   
   @Override
   public UIMedia clone()
   {
      final UIMedia clone = (UIMedia)super.clone();
      clone.listeners = null;
      clone.requestCounter = 0;
      return clone;
   }
   
   @Override
   public Size getApproximateSize()
   {
      return new Size(150, 100);
   }
}
