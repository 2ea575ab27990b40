package com.moengage.cards.internal

import android.content.Context
import com.moengage.cards.internal.repository.CardRepository
import com.moengage.cards.internal.repository.local.LocalRepository
import com.moengage.cards.internal.repository.local.LocalRepositoryImpl
import com.moengage.cards.internal.repository.remote.ApiManager
import com.moengage.cards.internal.repository.remote.RemoteRepository
import com.moengage.cards.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.SdkConfig

/**
 * Class to manage dependency of Cards SDK.
 */
object Injection {

    private var repository: CardRepository? = null

    /**
     * Method return repository instance, which facilitates all operations.
     * The repository is a singleton object.
     * @param context the context object.
     * @return the card repository instance.
     */
    fun getRepository(context: Context): CardRepository {
        // Double-checked locking keeps a single repository for the process; the context passed on
        // the first call is the one the local repository is built with.
        if (repository == null) {
            synchronized(Injection::class.java) {
                if (repository == null) {
                    val remote: RemoteRepository = RemoteRepositoryImpl(ApiManager())
                    // The SDK config is read once here, when the repository is first created.
                    val local: LocalRepository = LocalRepositoryImpl(context,SdkConfig.getConfig());
                    repository = CardRepository(remote, local)
                }
            }
        }
        return repository as CardRepository
    }
}
