/*
 * Common contract for SAMI markup tokens that write themselves to a Writer, given an
 * XmlSerializer.
 */
package com.galnelor.air.video.common.subtitle.loader.sami.htmlcleaner;

import java.io.IOException;
import java.io.Writer;

import org.htmlcleaner.XmlSerializer;

public interface BaseToken {

    void serialize(XmlSerializer xmlSerializer,
                          Writer writer) throws IOException;

}
