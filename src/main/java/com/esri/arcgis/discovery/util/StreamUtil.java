package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading streams.
 */
public class StreamUtil {

  /**
   * Reads the stream to its end.
   *
   * @param inStream the stream to read
   * @return all the bytes read from the stream
   * @throws IOException if the stream cannot be read
   */
  public static byte[] readBytesFromStream(InputStream inStream) throws IOException {
    return inStream.readAllBytes();
  }
}
