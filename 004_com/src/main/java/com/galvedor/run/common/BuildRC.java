package com.galvedor.run.common;

/**
 * Return code of a build step, held by {@link BuildReply#rc} together with a message.
 */
public enum BuildRC
{
   /** The step succeeded. */
   OK,
   /** The build was canceled. */
   Canceled,
   /** A required system environment item (variable or directory) is missing. */
   EnvironmentError,
   /** The path of Xcode cannot be found. */
   XCODE_Path,
   /** Java is not found or cannot be executed. */
   Java_NotFound,
   /** The Java found is not a Java Development Kit. */
   Java_NotJDK,
   /** The JDK version cannot be read or is not supported. */
   JDK_VersionError,
   /** Node.js is not found. */
   NodeJS_NotFound,
   /** Node.js cannot be downloaded or installed. */
   NodeJS_DownloadInstallError,
   /** NPM is not found. */
   NPM_NotFound,
   /** Gradle is not found. */
   Gradle_NotFound,
   /** Gradle cannot be downloaded or installed. */
   Gradle_DownloadInstallError,
   /** Cordova cannot be installed. */
   Cordova_InstallError,
   /** The Cordova version cannot be read. */
   Cordova_VersionError,
   /** The Android environment (command-line tools, SDK packages, licenses) cannot be set up. */
   Android_Error,
   /** The application cannot be prepared for building. */
   App_PrepareError,
   /** The build of the application failed. */
   App_BuildError
}
