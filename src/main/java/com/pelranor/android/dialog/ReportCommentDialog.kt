/*
 * Bottom sheet that lists report reasons from the server as a single-choice list and posts the
 * chosen one with the target table and record id. The reasons live in dataList, which the adapter
 * built in onCreate displays. loadType fills that list and notifies the adapter, and an item click
 * stores selectedPosition. The done button refuses to send until a reason is picked. It then posts
 * through CommonApi.report behind a progress HUD and closes the sheet only when the server reports
 * success.
 */
package com.pelranor.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD

/**
 * Reports the record objectId in table; the reason is chosen from a list loaded from the server.
 * Both travel in the arguments, so the system can re-create the sheet after a rotation.
 */
class ReportCommentDialog() : BottomSheetDialogFragment() {

    constructor(table: String, objectId: String) : this() {
        arguments = bundleOf("table" to table, "objectId" to objectId)
    }

    /**
     * Read from the arguments on every access. getString returns null for a missing key, and
     * Gson's addProperty writes that as JSON null.
     */
    private val table get() = requireArguments().getString("table")
    private val objectId get() = requireArguments().getString("objectId")

    private val dataList = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * -1 means no reason is chosen yet; any other value is an index into dataList, set by the
     * list's item click.
     */
    private var selectedPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ArrayAdapter keeps a reference to dataList, not a copy, so entries that loadType adds
        // appear after notifyDataSetChanged.
        adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_single_choice,
            dataList
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The load starts before the layout is inflated. onCreate has already run, so the adapter
        // exists when the callback notifies it.
        loadType()
        return inflater.inflate(R.layout.dialog_report_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.doneButton).apply {
            setOnClickListener {
                if (selectedPosition == -1) {
                    Toast.makeText(context, R.string.report_type_required, Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }

                // With a 600 ms grace time, the spinner appears only if the request is still
                // running after that delay.
                val hud = KProgressHUD(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setGraceTime(600)
                    .show()
                CommonApi.report(JsonObject().apply {
                    addProperty("table", table)
                    addProperty("table_id", objectId)
                    // Sends the reason text, not its index; for example, position 2 sends
                    // dataList[2].
                    addProperty("type", dataList[selectedPosition])
                }) { success, _, message ->
                    hud.dismiss()
                    if (success) {
                        dismiss()
                    }
                    // The server's message is toasted on success and on failure alike.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        // Single-choice mode draws the radio check for the tapped row. The value sent comes from
        // selectedPosition, not from the list's checked state.
        requireView().findViewById<ListView>(R.id.listView).choiceMode =
            AbsListView.CHOICE_MODE_SINGLE

        requireView().findViewById<ListView>(R.id.listView).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    selectedPosition = position
                }
            }
    }

    private fun loadType() {
        val hud = KProgressHUD(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setGraceTime(600)
            .show()
        CommonApi.loadReportType { success, types, message ->
            hud.dismiss()
            if (success) {
                // A successful reply with null types leaves the list empty, and no toast is shown.
                types?.let {
                    dataList.addAll(it)
                    adapter.notifyDataSetChanged()
                }
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
