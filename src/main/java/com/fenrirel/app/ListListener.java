package com.fenrirel.app;

/**
 * Callback that receives the UserItem chosen from a list.
 */
interface ListListener {
    /*
            Allow selected object from listview to be sent to calling form
        */
    void OnSelectedItem(UserItem ui);
}
