/*
 * Lets the user write a reply to a comment on a moment and send it. onCreate reads the comment id,
 * moment id and optional nickname from the launching intent, and uses the nickname to set the
 * title and prefill the text field. The first menu item's action view calls onClickPublish, which
 * passes the text and both ids to Comment.reply. On success it shows a success indicator and
 * closes the screen one second later; on failure it shows the returned message in a toast.
 */
package com.pelranor.android.comment

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.holder.showSuccessIndicator
import com.pelranor.android.model.Comment
import kotlinx.android.synthetic.main.activity_replay_comment.*

class ReplayCommentActivity : BaseActivity() {

    lateinit var commentId: String
    lateinit var momentId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay_comment)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        intent.getStringExtra("commentId")?.let {
            commentId = it
        }
        intent.getStringExtra("momentId")?.let {
            momentId = it
        }

        // If either extra is missing, its lateinit field stays unset, so require throws
        // IllegalArgumentException and onCreate stops here.
        require(::commentId.isInitialized)
        require(::momentId.isInitialized)

        intent.getStringExtra("nickname")?.let {
            title = getString(R.string.reply_someone, it)

            // append adds the addressed prefix after any existing text, so the field is not empty
            // even before the user types.
            contentField.append(getString(R.string.reply_someone_field, it))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reply_comment, menu)
        // The click is bound to the action view of the item at index 0 of menu_reply_comment, not
        // handled in onOptionsItemSelected.
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickPublish()
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun onClickPublish() {
        if (contentField.text.isNotEmpty()) {
            val progressHud = showSpinIndicator(this).setGraceTime(600).show()
            val content = contentField.text.toString()
            // The spinning indicator is dismissed first on both outcomes; the callback's middle
            // argument is ignored.
            Comment.reply(content, momentId, commentId) { result, _, msg ->
                progressHud.dismiss()
                if (result) {
                    val successHud = showSuccessIndicator(this, getString(R.string.reply_success))
                    // The runnable is posted to the field's view, so it runs on the main thread
                    // after 1000 ms.
                    contentField.postDelayed({
                        successHud.dismiss()
                        finish()
                    }, 1000)
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(this, R.string.reply_content_required, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The up arrow enabled in onCreate arrives as android.R.id.home.
            android.R.id.home -> { onBackPressed() }
        }
        return super.onOptionsItemSelected(item)
    }
}
