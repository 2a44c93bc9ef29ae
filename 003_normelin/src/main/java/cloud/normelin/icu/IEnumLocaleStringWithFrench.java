package cloud.normelin.icu;

import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.text.ILocaleString;

/**
 * A locale string with two texts: the English fallback and a French text from getFrenchText.
 */
public interface IEnumLocaleStringWithFrench extends IEnumLocaleString
{
  String getFrenchText();


  //@formatter:off

  /**
   * Returns a string representation of this locale string in a given session.
   * The locale is taken from the Client session instance of the session, or
   * else from its App session instance.
   * 
   * @param info
   *          the session information, may be null
   */
  //@formatter:on
  public default String asString (final SessionInfo info)
  {
    IClientSessionGyro clientGyro = null;
    IAppSessionGyro appGyro = null;
    if (info != null) {
      // The client session is preferred; the app session is looked up only if there is no client
      // instance. Null info leaves both null and falls back to the current locale.
      if ((clientGyro = IClientSessionGyro.getSessionInstance(info)) == null) {
        appGyro = IAppSessionGyro.getSessionInstance(info);
      }
    }
    return this.asString((ILocaleString) (clientGyro != null ? clientGyro : appGyro));
  }


  @Override
  public default String asString (final ILocaleString localeProvider)
  {
    final LocaleInfo localeInfo = (localeProvider != null) ? localeProvider.getLocale() : LocaleInfo.getCurrent(false);
    // No locale, or any language code starting with "en", gives the fallback. Every other language
    // gets the French text, not only French itself.
    return ((localeInfo == null) || (localeInfo.getLanguageCode().startsWith("en"))) ? this.getFallback() : this.getFrenchText();
  }

}
