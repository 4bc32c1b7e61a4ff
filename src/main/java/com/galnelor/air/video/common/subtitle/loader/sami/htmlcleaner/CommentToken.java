package com.galnelor.air.video.common.subtitle.loader.sami.htmlcleaner;

import java.io.IOException;
import java.io.Writer;

import org.htmlcleaner.XmlSerializer;

/**
 * <p>Comment token in XML document.</p>
 */
public class CommentToken implements BaseToken {

    /**
     * Raw comment text. It is kept without the surrounding markers and is never escaped.
     */
    private String content;

    public CommentToken(String content) {
        this.content = content;
    }

    /**
     * @return Comment content as it is in XML file with comment start and end tags.
     */
    public String getCommentedContent() {
        return "<!--" + content + "-->";
    }

	/**
      * @return Raw content of comment (inside comment tags).
      */
	public String getContent() {
        return content;
    }

	@Override
	public String toString() {
		return getCommentedContent();
	}

	/**
	 * Writes the content verbatim between the markers. Nothing is changed, so text that itself
	 * contains "-->" comes out unchanged.
	 */
	public void serialize(XmlSerializer xmlSerializer,
                          Writer writer) throws IOException {
		writer.write(getCommentedContent());
    }

}
