// The views of layout fragment_qr_scanner, found in a View: written by hand in place of the
// properties that the Kotlin Android Extensions compiler plugin would generate.
package kotlinx.android.synthetic.main.fragment_qr_scanner.view

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import com.budiyev.android.codescanner.CodeScannerView
import com.sollelia.R

val View.scannerView: CodeScannerView get() = findViewById(R.id.scannerView)
val View.buttonCancel: View get() = findViewById(R.id.buttonCancel)
val View.buttonFlash: ImageButton get() = findViewById(R.id.buttonFlash)
val View.tv_switch: TextView get() = findViewById(R.id.tv_switch)
val View.switch_qr: CompoundButton get() = findViewById(R.id.switch_qr)
val View.buttonFaceScan: View get() = findViewById(R.id.buttonFaceScan)
