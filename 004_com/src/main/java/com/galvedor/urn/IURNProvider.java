package com.galvedor.urn;

import java.util.List;

/**
 * Parses the URNs of one Naming ID (NID). {@link URNFactory} finds the provider of a NID among the providers
 * registered with {@link URNFactory#register(IURNProvider)} or else installed as a {@link java.util.ServiceLoader}
 * service.
 */
public interface IURNProvider
{
  /**
   * @return the Naming ID whose URNs this provider parses
   */
  NID getNID();

  /**
   * @return the resource types whose files this provider names, empty if it names no stored files
   */
  List<URNResourceType> getResourceTypes();

  /**
   * Parses a URN <code>"urn:&lt;NID&gt;:&lt;NSS&gt;[?+r][?=q][#f]"</code> (RFC 8141) whose NID is {@link #getNID()}.
   * The components are split off by {@link URNFactory#from(String)}.
   * 
   * @param urnString the whole URN string
   * @param nss the part after the NID up to the f-component (the Namespace Specific String followed by the r- and
   *          q-components, if any), still percent-encoded
   * @param r the decoded r-component (after <code>"?+"</code>), or {@code null} if there is none
   * @param q the decoded q-component (after <code>"?="</code>), or {@code null} if there is none
   * @param f the decoded f-component (after <code>'#'</code>), or {@code null} if there is none
   * @return the parsed URN
   * @throws URNException if the URN is not valid for this NID
   */
  URN parse( String urnString, String nss, String r, String q, String f ) throws URNException;
}
