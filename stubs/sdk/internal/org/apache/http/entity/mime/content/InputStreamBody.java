/*
 * Stand-in for the httpmime copy that the Hyphenate SDK jar ships under internal.org.apache.http.entity.mime:
 * it hands on to the real httpmime (org.apache.httpcomponents:httpmime).
 */
package internal.org.apache.http.entity.mime.content;

import java.io.InputStream;

public class InputStreamBody extends org.apache.http.entity.mime.content.InputStreamBody {

	public InputStreamBody(InputStream in, String mimeType, String filename) {
		super(in, mimeType, filename);
	}
}
