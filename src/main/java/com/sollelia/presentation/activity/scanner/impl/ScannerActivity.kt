/*
 * Hosts the scanner screen. It passes the launch intent's event id, time and face-scan flag to the
 * presenter, and swaps the QR or face scanner fragment into one container when the presenter says
 * so. ScannerParent requests are forwarded, so only the presenter decides what is shown or when
 * the activity finishes.
 */
package com.sollelia.presentation.activity.scanner.impl

import android.os.Bundle
import android.view.WindowManager

import com.sollelia.R
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.BaseActivity
import com.sollelia.presentation.fragments.facescan.impl.FaceScanFragment
import com.sollelia.presentation.fragments.qrscanner.impl.QrScannerFragment

import org.koin.android.ext.android.inject

class ScannerActivity : BaseActivity<ScannerContract.PresenterContract>(), ScannerContract.ViewContract {

    override var scope = "scanner_scope"

    override val presenter: ScannerContract.PresenterContract by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        // Set before init and onStart, because onStart at once calls showQrScanner, which needs
        // this view and the fragment_container from the layout set above.
        presenter.view = this
        // Missing extras fall back to 0 and false, and with false every face scanner request is
        // ignored.
        presenter.init(
            intent.getLongExtra("event_id", 0L),
            intent.getLongExtra("event_time", 0L),
            intent.getBooleanExtra("supports_face_scan", false)
        )
        // Runs on every onCreate, so a recreated activity shows the QR scanner again even if the
        // face scanner was open.
        presenter.onStart()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    override fun showQrScanner(eventId: Long, faceScanEnabled: Boolean) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, QrScannerFragment.newInstance(eventId, faceScanEnabled))
            .commit()
    }

    override fun showFaceScanner(eventId: Long) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, FaceScanFragment.newInstance(eventId))
            .commit()
    }

    override fun close() {
        finish()
    }

    override fun requestOpenQrScanner() {
        presenter.onOpenQrScannerRequested()
    }

    override fun requestOpenFaceScanner() {
        presenter.onOpenFaceScannerRequested()
    }

    override fun requestClose() {
        presenter.onCloseRequested()
    }
}
