/*
 * Walks one sign-up form through its input checks, fixing one thing per submit and asserting the
 * error that comes next. Field-level errors appear on the matching TextInputLayout, and the
 * general error text is then hidden. Form-level errors, such as a missing gender, search choice or
 * acceptance, go to the general error text. Only the last rule, a pseudo already in use, needs the
 * server's answer, so it alone is awaited.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.activity.CreateAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The input checks of the sign-up form: each submit names the first rule broken, in the form's order. */
public class AccountRulesTest extends AppTestBase {

    @Test
    public void signUpFormNamesTheFirstBrokenRule() {
        // This account's pseudo is typed later so that all local checks pass and only the server
        // refuses it.
        String taken = registerOtherUser("julie", Constants.USER_SEX_WOMAN);
        CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        AccountJobTest.waitForCountry(form);
        View create = form.findViewById(R.id.createAccountButton);
        click(create);
        assertFormError(form, R.string.sexEmpty);
        click(form.findViewById(R.id.genderManCreateAccountCheckBox));
        click(create);
        assertFieldError(form, R.id.emailCreateAccountTextInputLayout, R.string.emailEmpty);
        // An address of normal shape is still refused here, so the check goes beyond looking for
        // an @ sign.
        type(form, R.id.emailCreateAccountEditText, "kim@example.paris");
        click(create);
        assertFieldError(form, R.id.emailCreateAccountTextInputLayout, R.string.emailInvalid);
        type(form, R.id.emailCreateAccountEditText, "kim@example.org");
        // A two-character pseudo is refused; the taken pseudo typed later passes the local length
        // check.
        type(form, R.id.pseudoCreateAccountEditText, "ki");
        click(create);
        assertFieldError(form, R.id.pseudoCreateAccountTextInputLayout, R.string.loginError);
        type(form, R.id.pseudoCreateAccountEditText, taken);
        // A password with a hyphen is refused, while "secret1" is accepted on the next submit.
        type(form, R.id.passwordCreateAccountEditText, "se-cr3t");
        click(create);
        assertFieldError(form, R.id.passwordCreateAccountTextInputLayout, R.string.passwordError);
        type(form, R.id.passwordCreateAccountEditText, "secret1");
        click(create);
        assertFormError(form, R.string.searchGenderEmpty);
        click(form.findViewById(R.id.genderWomanSearchCreateAccountCheckBox));
        click(create);
        assertFormError(form, R.string.searchTypeEmpty);
        // One dating type is enough; the terms are ticked but the privacy policy is not, and both
        // must be ticked to get past that check.
        click(form.findViewById(R.id.datingTypeSeriousSearchCreateAccountCheckBox));
        click(form.findViewById(R.id.cguCreateAccountCheckBox));
        click(create);
        assertFormError(form, R.string.createAccountAcceptTermsError);
        click(form.findViewById(R.id.privacyPolicyCreateAccountCheckBox));
        click(create);
        TextView error = form.findViewById(R.id.errorCreateAccountTextView);
        // The duplicate-pseudo refusal arrives from the server, so its visibility is awaited
        // before the text is checked.
        waitUntil("the server's answer", () -> error.getVisibility() == View.VISIBLE);
        assertFormError(form, R.string.loginAlreadyUsed);
        assertNull("no account, no menu", shadowOf(form).getNextStartedActivity());
    }

    /**
     * Used for form-level errors, which must be shown in the general error text with exactly the
     * given message.
     */
    private static void assertFormError(Activity form, int message) {
        TextView error = form.findViewById(R.id.errorCreateAccountTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app().getString(message), error.getText().toString());
    }

    /**
     * Also requires the general error text to be GONE, so a form-level error left from an earlier
     * submit would fail the check.
     */
    private static void assertFieldError(Activity form, int layout, int message) {
        assertEquals(app().getString(message), String.valueOf(((TextInputLayout) form.findViewById(layout)).getError()));
        assertEquals(View.GONE, form.findViewById(R.id.errorCreateAccountTextView).getVisibility());
    }
}
