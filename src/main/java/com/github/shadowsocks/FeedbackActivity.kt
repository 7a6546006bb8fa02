/*
 * Shows the feedback choices from a string array as a list and remembers the tapped row. On commit
 * it posts that choice, together with the intent's "nodeid" extra, to the API's /v1/feedback.
 * DialogCallback keeps a progress dialog up during the post. Success toasts and closes the screen;
 * an error toasts the server's text and leaves the screen open for another try.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.fragment.adapter.FeedbackAdapter
import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response

/** Sends the chosen feedback choice for the node in the "nodeid" extra. */
class FeedbackActivity : AppCompatActivity() {
    /**
     * Being on the companion, the value is shared by every instance of this activity and outlives
     * each one, which is why onCreate resets it.
     */
    companion object {
        /** The chosen row, -1 while none is chosen. */
        var selectedIndex = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Without this reset, a row picked on an earlier feedback screen would still count as
        // chosen.
        selectedIndex = -1
        val choices = resources.getStringArray(R.array.feedback_choices)
        val adapter = FeedbackAdapter(this, choices)
        // notifyDataSetChanged rebinds every row, so both the row chosen before and the new one
        // are redrawn.
        adapter.onItemClick = { _, index ->
            selectedIndex = index
            adapter.notifyDataSetChanged()
        }
        val list = findViewById<RecyclerView>(R.id.ryl_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<Button>(R.id.btCommit).setOnClickListener {
            // Commit does nothing until a row is picked; the index maps straight into choices, so
            // row 1 sends choices[1].
            if (selectedIndex != -1) send(choices[selectedIndex])
        }
    }

    private fun send(choice: String) {
        val params = HttpParams()
        params.put("nodeid", intent.getStringExtra("nodeid"))
        params.put("content", choice)
        // tag(this) marks the call with this activity as its OkGo tag.
        OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + "/v1/feedback").tag(this).params(params)
            .execute(object : DialogCallback<SimpleResult>(this) {
                override fun onSuccess(response: Response<SimpleResult>?) {
                    Toast.makeText(this@FeedbackActivity, "Thanks for your feedback", Toast.LENGTH_SHORT).show()
                    finish()
                }

                override fun onError(response: Response<SimpleResult>?) {
                    // JsonCallback errors read "<code>@<text>", so "1@Bad node" toasts "Bad node";
                    // a message without "@", or a missing exception, toasts an empty text.
                    Toast.makeText(this@FeedbackActivity, response?.exception?.message?.split("@")?.getOrNull(1) ?: "", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
