/*
 * Registers Koin singletons for the network services, file handling and the authentication and
 * scan repositories; each get() call fills a constructor argument from a registered definition of
 * the matching type.
 */
package com.sollelia.app.di

import com.sollelia.data.files.FileManager
import com.sollelia.data.files.FileManagerImpl
import com.sollelia.data.net.RetrofitFactory
import com.sollelia.data.repository.auth.AuthenticateRepository
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.data.repository.scan.ScanRepositoryImpl
import com.sollelia.features.login.IAuthenticateRepository
import org.koin.dsl.module.module

val repositoryModule = module {

    single { RetrofitFactory.provideAuthenticateService() }

    single { RetrofitFactory.provideFaceScanService() }

    // The context argument needs a definition registered outside this module, because this module
    // declares none.
    single<FileManager> { FileManagerImpl(context = get()) }

    single<IAuthenticateRepository> { AuthenticateRepository(api = get()) }

    single<ScanRepository> {
        ScanRepositoryImpl(get())
    }

}
