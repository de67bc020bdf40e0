/*
 * Getters only, so values come solely from the parsed answer; result is null when the answer
 * carries no list, so callers check it before iterating.
 */
package com.evvabex.activity.model;

import java.util.List;

/** The answer of v1/opevent: the banners ("result") for one position code. */
public class OperationEventBean {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /** One banner: its image, the page it opens, its title and text, and whether it can be shared. */
    public static class ResultBean {
        private String image;
        private String target;
        private String title;
        private String desc;
        private String isShare;

        public String getImage() {
            return image;
        }

        public String getTarget() {
            return target;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Returns the isShare text unchanged; it is a string, not a boolean, so callers compare
         * its value.
         */
        public String getCanShare() {
            return isShare;
        }
    }
}
