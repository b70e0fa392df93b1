package com.zallador.pg.pgmen.policy.config;

/**
 * DestinationConfig returns NONE when no payload type was set.
 */
public enum PayloadType
{
  /**
   *  Include the entire payload for all requests, regardless of the outcome
   */
  ALWAYS,
  /**
   *  Do not include the payload for requests
   */
  NONE,
  /**
   *  Include the payload only on success
   */
  ONSUCCESS,
  /**
   *  Do not include payload for requests, unless they result in an error
   */
  ONERROR
}
