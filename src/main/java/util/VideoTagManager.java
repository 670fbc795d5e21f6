package util;

import com.cmcm.util.TagMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of the short video uploaded last (feedId): its #topics (tagList) and the users it
 * mentions (nameTagList). Some screens read the same lists as allTags and tags.
 */
public class VideoTagManager {

    public static VideoTagManager instance;

    public String feedId;
    public List<TagMatcher.Tag> tagList = new ArrayList<>();
    public List<TagMatcher.Tag> nameTagList = new ArrayList<>();
    /** The same list as tagList. */
    public List<TagMatcher.Tag> allTags = tagList;
    /** The same list as nameTagList. */
    public List<TagMatcher.Tag> tags = nameTagList;

    public static synchronized VideoTagManager getInstance() {
        if (instance == null) {
            instance = new VideoTagManager();
        }
        return instance;
    }
}
