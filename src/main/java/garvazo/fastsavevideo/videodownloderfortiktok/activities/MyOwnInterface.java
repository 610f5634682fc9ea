/*
 * Single-method contract: implementers answer OnBackPressed with a boolean.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

public interface MyOwnInterface {
    public boolean OnBackPressed();
}
