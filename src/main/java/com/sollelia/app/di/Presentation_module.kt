/*
 * Registers Koin definitions for the app's presenters. Each presenter gets a Router, and the scan
 * screens also get a ScanRepository or FileManager, resolved from other modules. The first three
 * presenters are tied to named scopes; the last three are factories whose names only reuse
 * scope-style strings.
 */
package com.sollelia.app.di

import com.sollelia.data.files.FileManager
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.features.login.IAuthenticatePresenter
import com.sollelia.features.login.IAuthenticateRepository
import com.sollelia.features.login.impl.AuthenticatePresenter
import com.sollelia.features.main.IMainPresenter
import com.sollelia.features.main.impl.MainPresenter
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.activity.scanner.impl.ScannerPresenter
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract
import com.sollelia.presentation.dialogs.scanStatusDialog.impl.ScanStatusPresenter
import com.sollelia.presentation.fragments.facescan.FaceScanContract
import com.sollelia.presentation.fragments.facescan.impl.FaceScanPresenter
import com.sollelia.presentation.fragments.qrscanner.QrScannerContract
import com.sollelia.presentation.fragments.qrscanner.impl.QrScannerPresenter
import org.koin.dsl.module.module
import ru.terrakok.cicerone.Router

val presentationModule = module {

    // A Koin 1.x scope definition keeps one instance per open scope with this id, so that scope
    // must be open before this presenter is requested.
    scope<IAuthenticatePresenter>("authenticate_scope") {
        AuthenticatePresenter(get<Router>(), get<IAuthenticateRepository>())
    }

    scope<IMainPresenter>("main_scope") {
        MainPresenter(get<Router>())
    }

    scope<ScannerContract.PresenterContract>("scanner_scope") {
        ScannerPresenter(get<Router>())
    }

    // The following are named factory definitions, not scoped ones
    factory<FaceScanContract.PresenterContract>("face_scan_scope") {
        // Every lookup under this name builds a new FaceScanPresenter, so separate callers never
        // share its state.
        FaceScanPresenter(get<Router>(), get<ScanRepository>(), get<FileManager>())
    }

    factory<QrScannerContract.PresenterContract>("qr_scanner_scope") {
        QrScannerPresenter(get<Router>(), get<ScanRepository>())
    }

    factory<ScanStatusContract.PresenterContract>("scan_status_scope") {
        ScanStatusPresenter(get<Router>())
    }
}
