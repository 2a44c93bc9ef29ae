package com.galvedor.prop;

import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionSender;

import java.util.Set;

/**
 * References to the custom CSS files of an application, sent to the clients to be loaded after the CSS of the
 * framework.
 */
public class CSSAssetReferences extends AssetReferences {

  /** The code of the client message that loads a custom CSS file. */
  public static final int CUSTOM_CSS_MESSAGE = 9;

  public CSSAssetReferences() {
  }

  /**
   * Sends the CSS files to a client, each once per session: a message with the URL of the file and how the
   * client caches it.
   *
   * @param cacheOperation 0: not cached, 1: cached, 2: cached and preloaded
   * @param infoProvider the context of the client session, that tells which files are already sent
   * @param creator the creator of the transactions
   * @param sender the sender of the transactions to the client
   */
  public void sendCustomCSS(int cacheOperation, IPropMgrInfoProvider infoProvider, ITransactionCreator creator, ITransactionSender sender) {
    Set<FileURIPropCnr> files = getDirectReferencedTargetFiles();
    for (FileURIPropCnr file : files) {
      String resource = file.getClientResourceString();
      if (resource == null || file.getSize() < 0L) {
        warning("Custom CSS file '" + file.getReferencePropName() + "' is not found");
        continue;
      }
      if (!infoProvider.cacheCustomCSS(resource)) {
        continue; // already sent to the client
      }
      SendTransaction st = creator.createTransaction();
      st.appendByte(CUSTOM_CSS_MESSAGE);
      st.appendString(infoProvider.getHTTPServer() + infoProvider.getResourcePrefix() + resource);
      st.appendByte(cacheOperation);
      sender.sendTransaction(st);
    }
  }

  @Override
  public CSSAssetReferences clone() throws CloneNotSupportedException {
    return (CSSAssetReferences) super.clone();
  }
}
