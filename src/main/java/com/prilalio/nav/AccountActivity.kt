/*
 * An account screen that shows either a signed-in summary or an email/password form, and runs
 * sign-in, sign-up, sign-out and manual sync through the app container. onCreate binds views and
 * listeners, then calls render(), which picks the panel from repo.isSignedIn() and, when signed
 * out, leaves the form labels to renderMode(). submit() and doSyncNow() do their work in
 * lifecycleScope, bracketed by setBusy(true) and setBusy(false), and then render again. signUpMode
 * is read by renderMode, submit and setBusy to pick the labels and which repository call is made.
 */
package com.prilalio.nav

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.prilalio.nav.domain.repo.AccountRepository
import com.prilalio.nav.sync.SyncWorker
import kotlinx.coroutines.launch

/**
 * Email/password account screen — sign in, create an account, and trigger a
 * manual sync. One screen handles both sign-in and sign-up via the toggle.
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Resolved on first use, so the application must be a PrilalioApp by the time any listener or
     * render() runs.
     */
    private val repo: AccountRepository by lazy { (application as PrilalioApp).container.accountRepository }

    /**
     * Assigned in onCreate before any listener is set or render() runs, so later accesses never
     * see them uninitialised.
     */
    private lateinit var signedInBox: View
    private lateinit var authFormBox: View
    private lateinit var nameField: TextInputLayout
    private lateinit var emailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var errorText: TextView
    private lateinit var signInBtn: MaterialButton
    private lateinit var toggleBtn: MaterialButton

    /** true = sign-up mode, false = sign-in mode. */
    private var signUpMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        signedInBox = findViewById(R.id.signedInBox)
        authFormBox = findViewById(R.id.authFormBox)
        nameField = findViewById(R.id.nameField)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        errorText = findViewById(R.id.accountError)
        signInBtn = findViewById(R.id.btnSignIn)
        toggleBtn = findViewById(R.id.btnToggleMode)

        findViewById<MaterialButton>(R.id.btnSyncNow).setOnClickListener { doSyncNow() }
        findViewById<MaterialButton>(R.id.btnSignOut).setOnClickListener {
            repo.signOut()
            render()
        }
        // Only the form changes here, so the stale error is hidden and renderMode() relabels it
        // without a full render().
        toggleBtn.setOnClickListener {
            signUpMode = !signUpMode
            errorText.visibility = View.GONE
            renderMode()
        }
        signInBtn.setOnClickListener { submit() }

        render()
    }

    private fun render() {
        val signedIn = repo.isSignedIn()
        signedInBox.visibility = if (signedIn) View.VISIBLE else View.GONE
        authFormBox.visibility = if (signedIn) View.GONE else View.VISIBLE
        if (signedIn) {
            findViewById<TextView>(R.id.accountName).text =
                repo.displayName()?.takeIf { it.isNotBlank() } ?: getString(R.string.account_signed_in)
            findViewById<TextView>(R.id.accountEmail).text = repo.email().orEmpty()
        } else {
            // The form labels must match signUpMode whenever the form is shown.
            renderMode()
        }
    }

    private fun renderMode() {
        nameField.visibility = if (signUpMode) View.VISIBLE else View.GONE
        signInBtn.setText(if (signUpMode) R.string.account_create_account else R.string.account_sign_in)
        toggleBtn.setText(
            if (signUpMode) R.string.account_switch_to_signin else R.string.account_switch_to_signup
        )
    }

    private fun submit() {
        // The email is trimmed but the password is not, though a password of only spaces still
        // fails the blank check below.
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        if (email.isBlank() || password.isBlank()) {
            showError(getString(R.string.account_missing_fields))
            return
        }
        setBusy(true)
        lifecycleScope.launch {
            // The name is kept only in sign-up mode and when non-blank, so in sign-in mode with
            // "Ann" typed, null is passed on.
            val name = findViewById<TextInputEditText>(R.id.nameInput).text?.toString()
                ?.takeIf { signUpMode && it.isNotBlank() }
            val result = if (signUpMode) {
                repo.signUp(email, password, name)
            } else {
                repo.signIn(email, password)
            }
            // Runs before the result is handled, so the button gets its mode label back on both
            // success and failure.
            setBusy(false)
            result
                .onSuccess {
                    // A sync is started, then render() swaps to the signed-in panel.
                    SyncWorker.runNow(this@AccountActivity)
                    render()
                }
                .onFailure { showError(it.message ?: getString(R.string.account_auth_failed)) }
        }
    }

    private fun doSyncNow() {
        setBusy(true)
        lifecycleScope.launch {
            (application as PrilalioApp).container.syncManager.sync()
            // The sync result is not inspected; the screen is simply re-enabled and redrawn.
            setBusy(false)
            render()
        }
    }

    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    /**
     * Only the submit and sync buttons are disabled; toggle and sign-out stay clickable while
     * busy.
     */
    private fun setBusy(busy: Boolean) {
        signInBtn.isEnabled = !busy
        findViewById<MaterialButton>(R.id.btnSyncNow).isEnabled = !busy
        // The busy label wins; otherwise the label is rebuilt from signUpMode the same way
        // renderMode() does.
        signInBtn.setText(
            when {
                busy -> R.string.account_working
                signUpMode -> R.string.account_create_account
                else -> R.string.account_sign_in
            }
        )
    }
}
