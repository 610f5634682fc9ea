package garvazo.fastsavevideo.videodownloderfortiktok.beans;

/**
 * Holds one post's fields. The download task uses username and postId for the file name and
 * video_url, or display_src for an image, for the source.
 */
public class VideoPath {

    /**
     * video_url is either a downloadable URL or "Not Video" for an image post, which the download
     * task fetches from display_src instead.
     */
    String username, display_src, profile_pic, postId, video_url;
    boolean isAPost;
    public PathVideo lPost;
    String PostUrl;

    public String getPostUrl() {
        return PostUrl;
    }

    public void setPostUrl(String postUrl) {
        PostUrl = postUrl;
    }

    public String getDisplay_src() {
        return display_src;
    }

    public void setDisplay_src(String display_src) {
        this.display_src = display_src;
    }

    public boolean isAPost() {
        return isAPost;
    }

    public void setAPost(boolean APost) {
        isAPost = APost;
    }

    public PathVideo getlPost() {
        return lPost;
    }

    public void setlPost(PathVideo lPost) {
        this.lPost = lPost;
    }


    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    /**
     * Inner, not static, so creating one needs an enclosing VideoPath instance.
     */
    public class PathVideo
    {
        public String name,imageUrl,iconUrl,url;
        /**
         * The parameter order (name, iconUrl, imageUrl, url) is not the field order, so callers
         * must pass the icon before the image.
         */
        public PathVideo(String name,String iconUrl,String imageUrl,String url)
        {
            this.name=name;
            this.imageUrl=imageUrl;
            this.iconUrl=iconUrl;
            this.url=url;
        }
    }


}
