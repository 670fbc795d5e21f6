/*
 * Classifies a size value into one of three types: 4 and 8 give 1, 16, 32 and 64 give 2, and any
 * other value gives 0.
 */
package com.torrovex.cmvideo.chat.vcall;

import java.util.HashSet;
import java.util.Set;

public class Constants {
    private static final Set<Integer> limitedSizes = new HashSet<Integer>(){
        {
            this.add(Integer.valueOf(8));
            this.add(Integer.valueOf(16));
            this.add(Integer.valueOf(64));
        }
    };
    private static final Set<Integer> allowedSizes = new HashSet<Integer>(){
        {
            this.add(Integer.valueOf(4));
            this.add(Integer.valueOf(8));
            this.add(Integer.valueOf(16));
            this.add(Integer.valueOf(32));
            this.add(Integer.valueOf(64));
        }
    };

    /**
     * Checks the values directly rather than through the two sets above. For example, 32 fails the
     * first test and is in the else-if's excluded list, so it gets type 2, while 12 gets type 0.
     */
    public static int getSizeType(int size) {
        int type;
        if (size == 4 || size == 8) {
            type = 1;
        } else if (size != 16 && size != 32 && size != 64) {
            type = 0;
        } else {
            type = 2;
        }

        return type;
    }

    public Constants() {
    }
}
