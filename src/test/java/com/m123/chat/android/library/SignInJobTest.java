/*
 * Registers another account, signs in with its pseudo and the password "secret1", and checks that
 * the session's nickname is that pseudo and that MenuActivity opens on a UserListFragment.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.fragment.UserListFragment;

import org.junit.Test;

public class SignInJobTest extends AppTestBase {

    @Test
    public void signInWithPseudoAndPasswordOpensTheUserList() {
        String pseudo = registerOtherUser("alice", Constants.USER_SEX_WOMAN);
        MenuActivity menu = signIn(pseudo, "secret1");
        assertEquals(pseudo, me().getNickname());
        assertTrue(currentFragment(menu) instanceof UserListFragment);
    }
}
