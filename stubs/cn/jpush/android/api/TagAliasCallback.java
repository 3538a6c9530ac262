/*
 * Stand-in for the JPush SDK's TagAliasCallback (cn.jpush.android.api): the callback the app
 * implements. Here JPushInterface.setAlias reports every alias as set (code 0).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
