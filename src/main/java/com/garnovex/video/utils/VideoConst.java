/*
 * Groups string constants for JSON keys, JSON values and parameter names into nested interfaces,
 * whose fields are implicitly public, static and final, so callers use them as
 * VideoConst.JsonKey.OP and the like.
 */
package com.garnovex.video.utils;

public class VideoConst {
    public static interface JsonKey {
        public static final String OP = "op";
        public static final String VIEW = "view";
        public static final String VIDEOS = "videos";
    }
    
    public static interface JsonValue {
        public static final String OP_SHOW = "show";
        public static final String OP_BACKHOME = "backhome";
        public static final String OP_PLAY = "play";
        public static final String OP_DOWN = "down";
    }
    
    public static interface ParamName {
        public static final String LIST = "list";
        public static final String ITEM = "item";
        
        public static final String CMD_PARAM = "borqsParam";
        public static final String PARAMS = "params";
    }
}
