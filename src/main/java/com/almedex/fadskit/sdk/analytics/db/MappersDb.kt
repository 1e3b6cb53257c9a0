/*
 * Converts between the domain AnalyticsDataModel and the Room AnalyticsEntity, and builds new
 * entities from raw field values. domainToEntity and entityToDomain copy the same set of fields in
 * each direction, including id, so a model that is read, changed and mapped back keeps its
 * identity. creteAnalyticsDataModel omits the id, so its entities take the default from
 * AnalyticsEntity.
 */
package com.almedex.fadskit.sdk.analytics.db

import com.almedex.fadskit.sdk.analytics.AnalyticsDataModel
import java.util.Date

/**
 * Класс мапится из бизнесс модели в объект, пригодный для записи в БД
 */
internal object MappersDb {
    /**
     * sendStatus, count and revenue come straight from the caller with no checks; revenue stays a
     * string, matching the text column added by MIGRATION_2_3.
     */
    @JvmStatic
    fun creteAnalyticsDataModel(
        waterfall: String,
        eventType: String,
        sum: Double,
        date: Date,
        sendStatus: Int,
        oid: Int,
        count: Int,
        network: String,
        appVer:String,
        revenue: String
    ): AnalyticsEntity {
        return AnalyticsEntity(
            count = count,
            sum = sum,
            date = date,
            network = network,
            oid = oid,
            waterfall = waterfall,
            type = eventType,
            sendStatus = sendStatus,
            appVer = appVer,
            revenue = revenue
        )
    }

    /**
     * Keeps the id, unlike creteAnalyticsDataModel, so the entity refers to the same record as the
     * model.
     */
    @JvmStatic
    fun domainToEntity(model: AnalyticsDataModel): AnalyticsEntity {
        return AnalyticsEntity(
            id = model.id,
            count = model.count,
            sum = model.sum,
            date = model.date,
            network = model.network,
            oid = model.oid,
            waterfall = model.waterfall,
            type = model.type,
            sendStatus = model.sendStatus,
            appVer = model.appVer,
            revenue = model.revenue
        )
    }

    /**
     * Adding a column to AnalyticsEntity means extending both this mapping and domainToEntity, and
     * adding a Migration in DatabaseDelegate.
     */
    @JvmStatic
    fun entityToDomain(model: AnalyticsEntity): AnalyticsDataModel {
        return AnalyticsDataModel(
            id = model.id,
            count = model.count,
            sum = model.sum,
            date = model.date,
            model.id,
            network = model.network,
            oid = model.oid,
            waterfall = model.waterfall,
            type = model.type,
            sendStatus = model.sendStatus,
            appVer = model.appVer,
            revenue = model.revenue
        )
    }

}
