/*
 * Stand-in for the Tencent TBS file-reader SDK (com.tencent.tbs.reader; not on Maven Central):
 * reader events. Action 5048 carries a Bundle with "cur_page" (1-based) and "page_count".
 */
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionId, Object args1, Object args2);
}
