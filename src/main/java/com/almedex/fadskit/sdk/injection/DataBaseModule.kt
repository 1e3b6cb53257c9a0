/*
 * Builds the analytics stack as a chain of lazy properties: the DAO from DatabaseDelegate feeds
 * the database agent, the agent feeds the repository together with the cache, storage, network and
 * device managers, and the repository feeds the use case. Nothing is created until a property is
 * first read, and reading analyticsUseCase builds every earlier link in that order.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Application
import com.almedex.fadskit.sdk.analytics.AnalyticsRepository
import com.almedex.fadskit.sdk.analytics.AnalyticsRepositoryImpl
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCaseImpl
import com.almedex.fadskit.sdk.analytics.db.AnalyticsDao
import com.almedex.fadskit.sdk.analytics.db.AnalyticsTimeCalculationImpl
import com.almedex.fadskit.sdk.analytics.db.DataBaseAnalyticsAgent
import com.almedex.fadskit.sdk.analytics.db.DataBaseAnalyticsAgentImpl
import com.almedex.fadskit.sdk.analytics.db.DatabaseDelegate
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.common.system.DeviceManager
import com.almedex.fadskit.sdk.network.NetworkManager
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.SystemStorage

/**
 * This class provides the analytics database, repository and use case, all created lazily.
 */
class DataBaseModule internal constructor(application: Application,
                                          taskExecutorImpl: TaskExecutor,
                                          fadsKitCache: FadsKitCache,
                                          systemStorage: SystemStorage,
                                          networkManager: NetworkManager,
                                          dateTimeManager: DateTimeManager,
                                          deviceManager: DeviceManager) {

    /** Use this to save/load local values of analytics. */
    private val dataBase: AnalyticsDao by lazy { DatabaseDelegate(application).provideAppDatabase().getAnalyticsDao() }

    /** Use this to save/load local values of analyticsDao. */
    internal val dataBaseAnalyticsAgent: DataBaseAnalyticsAgent by lazy {
        // The first read of this agent forces the DAO, which opens the database through
        // DatabaseDelegate.
        DataBaseAnalyticsAgentImpl(dataBase)
    }

    /** Use this to send requests to server and receive response. */
    val analyticsRepository: AnalyticsRepository by lazy {
        // Reading the repository forces the agent, and with it the database, to be created.
        AnalyticsRepositoryImpl(fadsKitCache, systemStorage, networkManager, dataBaseAnalyticsAgent, deviceManager)
    }

    /**
     * Entry point for analytics work; its first read builds the repository, agent and DAO beneath
     * it.
     */
    val analyticsUseCase: IAnalyticsUseCase by lazy {
        // The same repository instance goes both to AnalyticsTimeCalculationImpl and to the use
        // case, so both work on one shared repository.
        IAnalyticsUseCaseImpl(
            taskExecutorImpl,
            dateTimeManager,
            AnalyticsTimeCalculationImpl(dateTimeManager, analyticsRepository),
            analyticsRepository
        )
    }
}
