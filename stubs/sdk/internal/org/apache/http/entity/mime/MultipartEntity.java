/*
 * Stand-in for the httpmime copy that the Hyphenate SDK jar ships under internal.org.apache.http.entity.mime:
 * it hands on to the real httpmime (org.apache.httpcomponents:httpmime).
 */
package internal.org.apache.http.entity.mime;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
