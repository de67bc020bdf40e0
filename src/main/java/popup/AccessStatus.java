package popup;

public enum AccessStatus {
    /**
     * Members are only declared here; their meaning comes from the callers.
     */
    AVAILABLE,      // 可用
    UNAVAILABLE,    // 不可用
    LOADING,         // 加载中
    LOAD_COMPLETE,    // 加载完成
    NOT_MEMBER,       //非会员
    NOT_SHOW;       //不显示
}
