/*
 * Chooses how AwsResult reads a body: XML document, JSON text, raw stream, or none.
 */
package com.nortetix.aws;

public enum ResponseStyle
{
    xml,
    json,
    raw,
    none
}
