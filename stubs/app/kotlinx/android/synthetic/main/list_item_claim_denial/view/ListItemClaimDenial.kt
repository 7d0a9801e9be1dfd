// Stand-in for the view properties the kotlin-android-extensions plugin generated for
// layout list_item_claim_denial (that plugin belongs to Kotlin 1.x): each looks its view up by id.
package kotlinx.android.synthetic.main.list_item_claim_denial.view

import android.view.View
import android.widget.TextView
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.view.ExpandableLayout

val View.reason_code: TextView get() = findViewById(R.id.reason_code)
val View.remark_code: TextView get() = findViewById(R.id.remark_code)
val View.remit_message: TextView get() = findViewById(R.id.remit_message)
val View.details: TextView get() = findViewById(R.id.details)
val View.expand_layout: ExpandableLayout get() = findViewById(R.id.expand_layout)
