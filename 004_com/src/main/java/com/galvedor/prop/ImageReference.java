package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.app.AppFactory;

import java.util.Objects;

/**
 * A reference to an image: an image definition of the application's image module (an {@link IImageTarget}),
 * or a runtime image of the client session. An image can also be set directly with
 * {@link #setImage(IImageTarget)}, e.g. a runtime image that is not in the property tree.
 */
public class ImageReference extends AbstractReference<IImageTarget> {

  private IImageTarget image;

  public ImageReference() {
  }

  /**
   * @param atom the name of the property
   */
  public ImageReference(Atom atom) {
    super(atom);
  }

  /**
   * @param atom the name of the property
   * @param reference the name of the image
   */
  public ImageReference(Atom atom, String reference) {
    super(atom, reference);
  }

  @Override
  public Class<IImageTarget> getPropertyClass() {
    return IImageTarget.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType() {
    return IPropReference.RefType.Image;
  }

  @Override
  public boolean isReferenceValid(GProp<?> prop) {
    return prop instanceof IImageTarget && ((IImageTarget) prop).isImageTargetValid();
  }

  /**
   * Gets the image: the image set with {@link #setImage(IImageTarget)}, else the image definition found at the
   * reference (in the tree of this property, else in the application), else the runtime image of that name of
   * the client session.
   */
  @Override
  public IImageTarget getTargetReference() {
    IImageTarget target;
    synchronized (this) {
      target = image;
    }
    if (target != null) {
      return target;
    }
    target = super.getTargetReference();
    String reference = getReference();
    if (target == null && reference != null) {
      AppFactory appFactory = getAppFactory();
      if (appFactory != null) {
        target = appFactory.getImageTarget(reference);
      }
      IClientSessionGyro gyro = getClientSessionGyro();
      if (target == null && gyro != null) {
        target = gyro.getImage(reference);
      }
    }
    return target;
  }

  /**
   * Sets the image; the value becomes the reference name of the image, the name of a runtime image.
   *
   * @param image the image, <code>null</code> to use the reference only
   * @return true if the image has changed
   */
  public boolean setImage(IImageTarget image) {
    synchronized (this) {
      if (this.image == image) {
        return false;
      }
      this.image = image;
    }
    if (image != null) {
      // A runtime image is known by its name, as the client session's runtime images are
      String reference = image instanceof RuntimeImageDefinition runtime ? runtime.name : image.getReferencePropName();
      if (reference != null && !Objects.equals(reference, getReference())) {
        try {
          setPropValue(reference);
        } catch (PropValidateException e) {
          severe("Failed setting the image reference: " + reference, e);
        }
        // The new value clears the image, set it again
        synchronized (this) {
          this.image = image;
        }
      }
    }
    return true;
  }

  @Override
  protected void onPropValueSet(Object oldValue) {
    synchronized (this) {
      image = null;
    }
    super.onPropValueSet(oldValue);
  }
}
