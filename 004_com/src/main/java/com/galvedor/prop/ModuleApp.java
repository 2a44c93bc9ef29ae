/*
 * Holds application-level settings as named child props: the localizable name and description, the
 * default text table, the virtual space and initial focus, the selector, themes, icons, colors,
 * CSS assets, the cache mode and per-device availability flags. Localized text is resolved through
 * the default text table when one is referenced. The icon getters check the referenced image, log
 * a warning and return null when a check fails. verify runs stricter checks and reports each
 * problem as a warning instead. The cache mode decides both client caching and preloading of CSS
 * asset files.
 */
package com.galvedor.prop;

import com.galvedor.LanguageException;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.SVGDefinition;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class ModuleApp extends PropCnr implements IClassInstantiationAtResolve, IClientCachePreload, IClientCacheResource {

  public static final String PN_ICON_BITMAP = "iconBitmap"; // ImageReference

  public static final String PN_ICON_SVG = "iconSVG"; // ImageReference

  public static final String PN_ICON_BACKGROUND = "iconBG"; // GColor

  public static final String PN_TILE_COLOR = "tileColor"; // GColor

  public static final String PN_THEME_COLOR = "themeColor"; // GColor

  public static final String PN_CSS_ASSETS = "cssAssets"; // CSSAssetReferences

  public static final String PN_IIZIRUN_PHONE = "izrPhone"; // boolean

  public static final String PN_IIZIRUN_TABLET = "izrTablet"; // boolean

  public static final String PN_IIZIAPP_BROWSER = "izaBrowser"; // boolean

  /**
   * Language configuration prop, assigned in addPredefinedProps or getPredefinedProps;
   * getTextTable(String) dereferences it without a null check, so one of those must have run
   * first.
   */
  private AppLanguages appLanguages;

  /**
   * Cached result of computePossibleThemes; null means not computed yet, and
   * invalidatePossibleThemes resets it to null.
   */
  private GThemes possibleThemes;

  public ModuleApp() {
  }

  public ModuleApp(Atom atom) {
    super(atom);
  }

  @Override
  protected void addPredefinedProps() throws PropException {
    // Keeps whatever maybeAddProp returns for the LANG atom as the language configuration.
    this.appLanguages = maybeAddProp(new AppLanguages(Atom.LANG));
  }

  @Override
  protected void getPredefinedProps() {
    this.appLanguages = getProp(Atom.LANG, AppLanguages.class);
  }

  @Override
  public ModuleApp clone() {
    try {
      return (ModuleApp) super.clone();
    } catch (CloneNotSupportedException e) {
      // Turns the checked exception into an unchecked error so callers of clone need not handle
      // it.
      throw new InternalError("Shouldn't be", e);
    }
  }

  public String getName() {
    return getName(null);
  }

  public String getName(String lang) {
    KString kString = getNameKString();
    if (kString == null) {
      return null;
    }
    // Without a default text table the plain string is built with no table, and the lang argument
    // is ignored.
    TextTable textTable = getTextTable();
    return textTable != null ? kString.getPLAINString(textTable, lang) : kString.getPLAINString(null);
  }

  public KString getNameKString() {
    return getPropValue(Atom.NAME, KString.class);
  }

  public String getDescription() {
    return getDescription(null);
  }

  public String getDescription(String lang) {
    KString kString = getDescriptionKString();
    if (kString == null) {
      return null;
    }
    TextTable textTable = getTextTable();
    return textTable != null ? kString.getPLAINString(textTable, lang) : kString.getPLAINString(null);
  }

  public KString getDescriptionKString() {
    return getPropValue(Atom.DESCR, KString.class);
  }

  public TextTable getTextTable() {
    // Null when no "defaultTextTable" reference prop exists; otherwise whatever that reference
    // resolves to.
    TextTableReference ref = getProp("defaultTextTable", TextTableReference.class);
    return ref != null ? ref.getTargetReference() : null;
  }

  public TextTable getTextTable(String lang) throws LanguageException {
    TextTable textTable = getTextTable();
    // A null language returns the default table unchanged, possibly null, and skips the language
    // checks.
    if (lang == null) {
      return textTable;
    }
    AppLanguages.Result lr = this.appLanguages.mapLanguage(lang);
    // The code must map to a configured language; an unknown one throws before any table lookup.
    if (lr.isUnknownLanguage) throw new LanguageException("Application undefined " + lr, lang);
    TextTable ret = textTable != null ? textTable.getDerivedTextTableRecursive(lang) : null;
    // Also thrown when there is no default table at all, since ret is then null.
    if (ret == null) throw new LanguageException("Text table for language code is not found: " + lr, lang);
    return ret;
  }

  public boolean isAppLocalized() {
    return getBool("localized");
  }

  @Override
  public VSReference getVSReference(Atom plugin) {
    return getProp(Atom.VIRTUALSPACE, VSReference.class);
  }

  @Override
  public VSReference createVSReference(Atom plugin, PropCnr[] userPropCnr) {
    // Reports this container as the owner through the caller's one-element out array, so
    // userPropCnr must have length at least 1.
    userPropCnr[0] = this;
    // The new reference is returned to the caller and is not added to this container here.
    VSReference ref = new VSReference(Atom.VIRTUALSPACE);
    return ref;
  }

  public VSComponent getInitialVSComponent() {
    VSFocusReference ref = getProp("vsComp", VSFocusReference.class);
    return ref != null ? ref.getVSTarget() : null;
  }

  public IAppSessionFocusProvider getAppSessionFocusProvider() {
    ClassReference ref = getProp("vsFocusProvider", ClassReference.class);
    if (ref == null) return null;
    // The class reference supplies the instance, typed as the focus provider interface.
    return ref.getRuntimeInstance(IAppSessionFocusProvider.class);
  }

  public SelectorReference getSelectorReference() {
    SelectorReference selectorRef = getProp(Atom.SELECTOR, SelectorReference.class);
    return selectorRef;
  }

  public boolean isSelectorSelected(EnvProps envProps) {
    SelectorReference selectorRef = getSelectorReference();
    // An app with no selector counts as selected for every environment.
    return selectorRef == null || selectorRef.isSelectorSelected(envProps);
  }

  public AppLanguages getConfiguredLanguages() {
    return this.appLanguages;
  }

  public void invalidatePossibleThemes() {
    this.possibleThemes = null;
  }

  public GThemes computePossibleThemes() {
    // Lazily sets the mask and keeps it; after invalidatePossibleThemes the next call sets it
    // again.
    if (this.possibleThemes == null) {
      this.possibleThemes = GThemes.DEFAULT_MASK;
    }
    return this.possibleThemes;
  }

  public GThemes getDefaultThemes() {
    GThemes themes = getPropValue("defaultThemes", GThemes.class);
    // A missing "defaultThemes" prop falls back to the startup default.
    return themes != null ? themes : GThemes.DEFAULT_STARTUP;
  }

  public GThemes getApplicationThemes() {
    GThemes themes = getPropValue("appThemes", GThemes.class);
    // A missing "appThemes" prop falls back to the default mask.
    return themes != null ? themes : GThemes.DEFAULT_MASK;
  }

  public ImageReference getIconBitmapReference() {
    return getProp(PN_ICON_BITMAP, ImageReference.class);
  }

  /**
   * Returns null silently when the reference is missing or unresolved. Every later failed check
   * logs a warning naming the reference and returns null. Those checks, in order, require client
   * image data, a default resource, a single non-multi bitmap, a .png/.jpg/.jpeg name and equal
   * width and height.
   */
  public IImageTarget getIconBitmap() {
    ImageReference ref = getIconBitmapReference();
    if (ref == null) return null;
    IImageTarget imageTarget = ref.getTargetReference();
    if (imageTarget == null) return null;
    ClientImageData data = imageTarget.getClientImageData();
    if (data == null) {
      warning("App icon bitmap image reference \"" + ref.getReferenceString() + "\" is unresolved: no ClientImageData");
      return null;
    }
    String resource = data.getDefaultResource();
    if (resource == null) {
      warning("App icon bitmap image reference \"" + ref.getReferenceString() + "\" is unresolved: resource is unresolved");
      return null;
    }
    if (!data.isBitmap() || data.isMulti) {
      warning("App icon bitmap image reference \"" + ref.getReferenceString() + "\" is not a single bitmap, resource: \"" + resource + "\"");
      return null;
    }
    // Lowercasing with Locale.ENGLISH keeps the extension test independent of the default locale,
    // so "ICON.PNG" matches ".png".
    String resLC = resource.toLowerCase(Locale.ENGLISH);
    if (!(resLC.endsWith(".png") || resLC.endsWith(".jpg") || resLC.endsWith(".jpeg"))) {
      warning("App icon bitmap image reference \"" + ref.getReferenceString() + "\" resource \"" + resource + "\" does not have a PNG, JPG or JPEG file extension");
      return null;
    }
    int w = data.width;
    int h = data.height;
    // Only squareness is required here: 64x64 passes and 512x256 fails, with no minimum size,
    // unlike verify.
    if (w < 0 || h < 0 || w != h) {
      warning("App icon bitmap image reference \"" + ref.getReferenceString() + "\" is not a square image: width=" + w + ", height=" + h + ", resource \"" + resource + "\"");
      return null;
    }
    return imageTarget;
  }

  public ImageReference getIconSVGReference() {
    return getProp(PN_ICON_SVG, ImageReference.class);
  }

  /**
   * Accepts any target whose client image data reports SVG, while verify instead requires the
   * target to be an SVGDefinition.
   */
  public IImageTarget getIconSVG() {
    ImageReference ref = getIconSVGReference();
    if (ref == null) return null;
    IImageTarget imageTarget = ref.getTargetReference();
    if (imageTarget == null) return null;
    ClientImageData imageData = imageTarget.getClientImageData();
    if (imageData == null || !imageData.isSVG()) {
      // A missing ClientImageData shows as placeholder text in the warning instead of a resource
      // name.
      String resource = imageData == null ? "<null = no ClientImageData>" : imageData.getDefaultResource();
      warning("App icon SVG image reference \"" + ref.getReferenceString() + "\" is not an SVG, resource \"" + resource + "\"");
      return null;
    }
    return imageTarget;
  }

  public GColor getIconBackgroundColor() {
    return getPropValue(PN_ICON_BACKGROUND, GColor.class);
  }

  public GColor getTileColor() {
    return getPropValue(PN_TILE_COLOR, GColor.class);
  }

  public GColor getThemeColor() {
    return getPropValue(PN_THEME_COLOR, GColor.class);
  }

  public CSSAssetReferences getCSSAssetReferences() {
    return getProp(PN_CSS_ASSETS, CSSAssetReferences.class);
  }

  public void sendCustomCSS(IPropMgrInfoProvider infoProvider, ITransactionCreator creator, ITransactionSender sender) {
    CSSAssetReferences cssAssetRefs = getCSSAssetReferences();
    if (cssAssetRefs != null) {
      // The current cache operation is passed along so the CSS sending can act on the app's cache
      // mode.
      cssAssetRefs.sendCustomCSS(getCacheOperation(), infoProvider, creator, sender);
    }
  }

  // 0: not cached, 1 (default): cached, 2: cached and preloaded
  public int getCacheOperation() {
    return getInt(Atom.CACHE, 1);
  }

  @Override
  public boolean isCachedOnClient() {
    // Any positive value counts as cached, so a value of 3 would be cached but not preloaded.
    return getCacheOperation() > 0;
  }

  @Override
  public boolean isCachePreloaded() {
    return getCacheOperation() == 2;
  }

  @Override
  public PreloadClientCacheResource[] getPreloadClientCacheResources(IClientSessionGyro sessionGyro) {
    // Only mode 2 preloads; modes 0 and 1 fall through to the empty result.
    if (isCachePreloaded()) {
      CSSAssetReferences cssAssetRefs = getCSSAssetReferences();
      if (cssAssetRefs != null) {
        Set<FileURIPropCnr> fileset = cssAssetRefs.getDirectReferencedTargetFiles();
        if (fileset != null && !fileset.isEmpty()) {
          ArrayList<PreloadClientCacheResource> list = new ArrayList<>();
          for (FileURIPropCnr file : fileset) {
            // Skips files whose size is negative or whose modification time is not positive.
            if (file.getSize() >= 0L && file.getModificationTime() > 0L) {
              // Each ':' in the reference prop name becomes '$', for example "css:main" becomes
              // "css$main".
              String refName = file.getReferencePropName().replace(':', '$');
              list.add(new CSSResourceFilePreload(cssAssetRefs, file, refName));
            }
          }
          if (list.isEmpty() == false) {
            return list.toArray(new PreloadClientCacheResource[list.size()]);
          }
        }
      }
    }
    // The shared EMPTY array is returned instead of null whenever nothing qualifies.
    return PreloadClientCacheResource.EMPTY;
  }

  public boolean isAvailableForPhones() {
    // Each availability flag defaults to true when its prop is absent.
    return getBool(PN_IIZIRUN_PHONE, true);
  }

  public boolean isAvailableForTablets() {
    return getBool(PN_IIZIRUN_TABLET, true);
  }

  public boolean isAvailableForBrowsers() {
    return getBool(PN_IIZIAPP_BROWSER, true);
  }

  @Override
  public boolean verify(PropVerification pv) {
    // Returns false only when the superclass check fails; otherwise it appends warnings and info
    // entries and always returns true.
    if (super.verify(pv) == false) return false;
    if (getProp("appID", StringProp.class) == null) {
      pv.add(new PropVerificationError(this, "appID", PropVerificationError.Severity.WARNING, "App ID", "The App ID must be specified"));
    }
    if (getProp("version", StringProp.class) == null) {
      pv.add(new PropVerificationError(this, "version", PropVerificationError.Severity.WARNING, "Version", "The Version must be specified"));
    }
    // The text table is required only when the app is marked localized.
    if (isAppLocalized() && getProp("defaultTextTable", TextTableReference.class) == null) {
      pv.add(new PropVerificationError(this, "defaultTextTable", PropVerificationError.Severity.WARNING, "Text table", "Application text table must be specified"));
    }
    KStringProp nameProp = getProp(Atom.NAME, KStringProp.class);
    if (nameProp == null) {
      pv.add(new PropVerificationError(this, Atom.NAME, PropVerificationError.Severity.WARNING, "Application name", "Application name must be specified"));
    } else {
      // A name prop that exists but resolves to null or blank text, such as "  ", gets its own
      // warning attached to the name prop.
      String name = getName();
      if (name == null || name.isBlank()) {
        pv.add(new PropVerificationError("noName", PropVerificationError.Severity.WARNING, "Application name", nameProp, "Application name cannot be a blank string"));
      }
    }
    KStringProp descrProp = getProp(Atom.DESCR, KStringProp.class);
    if (descrProp == null) {
      pv.add(new PropVerificationError(this, Atom.DESCR, PropVerificationError.Severity.WARNING, "Description", "Description must be specified"));
    } else {
      String descr = getDescription();
      if (descr == null || descr.isBlank()) {
        pv.add(new PropVerificationError("noDescr", PropVerificationError.Severity.WARNING, "Description", descrProp, "Description cannot be a blank string"));
      }
    }
    // Mirrors the getIconBitmap checks, stopping at the first failure, but also demands a minimum
    // size, so a 128x128 PNG passes getIconBitmap yet is flagged here.
    ImageReference bmpRef = getIconBitmapReference();
    if (bmpRef != null) {
      IImageTarget imageTarget = bmpRef.getTargetReference();
      if (imageTarget == null) {
        pv.add(new PropVerificationError("na", PropVerificationError.Severity.WARNING, "Icon bitmap", bmpRef, "Icon bitmap is not found"));
      } else {
        ClientImageData data = imageTarget.getClientImageData();
        if (data == null) {
          pv.add(new PropVerificationError("cid", PropVerificationError.Severity.WARNING, "Icon bitmap", bmpRef, "Icon bitmap ClientImageData is not found"));
        } else {
          String resource = data.getDefaultResource();
          if (resource == null) {
            pv.add(new PropVerificationError("res", PropVerificationError.Severity.WARNING, "Icon bitmap", bmpRef, "Icon bitmap resource is not found"));
          } else {
            if (!data.isBitmap() || data.isMulti) {
              pv.add(new PropVerificationError("type", PropVerificationError.Severity.WARNING, "Icon bitmap", bmpRef, "Icon bitmap is not a single bitmap"));
            } else {
              String resLC = resource.toLowerCase(Locale.ENGLISH);
              if (!(resLC.endsWith(".png") || resLC.endsWith(".jpg") || resLC.endsWith(".jpeg"))) {
                pv.add(new PropVerificationError("format", PropVerificationError.Severity.WARNING, "Icon bitmap", bmpRef, "Icon bitmap resource: \""+resource+"\" must have a PNG, JPG or JPEG file extension"));
              } else {
                int w = data.width;
                int h = data.height;
                // Testing only w suffices: once w >= 256 and w == h, h is also at least 256, and
                // negative sizes fail the first test.
                if (w < 256 || w != h) {
                  pv.add(new PropVerificationError("size", PropVerificationError.Severity.WARNING, "Icon bitmap", bmpRef, "Icon bitmap resource is not a square 256x256 image, or larger: width=" + w + ", height=" + h + ", resource: \"" + resource + "\""));
                }
              }
            }
          }
        }
      }
    }
    ImageReference svgRef = getIconSVGReference();
    if (svgRef != null) {
      IImageTarget imageTarget = svgRef.getTargetReference();
      if (imageTarget == null) {
        pv.add(new PropVerificationError("na", PropVerificationError.Severity.WARNING, "Icon (vector)", svgRef, "Icon (vector) is not found"));
      } else {
        // The vector icon must be an SVGDefinition whose SVG info is present.
        if (imageTarget instanceof SVGDefinition) {
          SVGDefinition svgDef = (SVGDefinition) imageTarget;
          if (svgDef.getSVGInfo() == null) {
            pv.add(new PropVerificationError("res", PropVerificationError.Severity.WARNING, "Icon (vector)", svgRef, "Icon (vector) resource is not found"));
          }
        } else {
          pv.add(new PropVerificationError("type", PropVerificationError.Severity.WARNING, "Icon (vector)", svgRef, "Icon (vector) must be in SVG format"));
        }
      }
    }
    // Reported at INFO severity, not WARNING, when all three availability flags are false.
    if (!isAvailableForPhones() && !isAvailableForTablets() && !isAvailableForBrowsers()) {
      pv.add(new PropVerificationError("notAvailable", PropVerificationError.Severity.INFO, "Availability", this, "The app is not available at all (phones, tablets or browsers)"));
    }
    return true;
  }
}
