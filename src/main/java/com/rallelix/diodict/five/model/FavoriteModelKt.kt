/*
 * Converts favourites between database entities and UI models in both directions, with one branch
 * for each concrete type.
 */
@file:JvmName("FavoriteModelKt")

package com.rallelix.diodict.five.model

import com.rallelix.diodict.five.database.favorite.FavoriteEntity
import com.rallelix.diodict.five.database.favorite.FavoriteFolderEntity
import com.rallelix.diodict.five.database.favorite.FavoriteWordEntity

/**
 * Fields the entity lacks take model defaults: a folder gets count 0 and isEnabled true, and a
 * word gets an empty preview and isEnabled false.
 */
fun convertEntityToModel(entity: FavoriteEntity): FavoriteModel {
    return when (entity) {
        is FavoriteWordEntity -> FavoriteWordModel(entity.id, entity.keyword, entity.suid, entity.dbType, entity.folderId, entity.date)
        is FavoriteFolderEntity -> FavoriteFolderModel(entity.id, entity.name, entity.date)
    }
}

/**
 * Converting back drops count, preview and isEnabled, so the entity does not keep them.
 */
fun convertModelToEntity(model: FavoriteModel): FavoriteEntity {
    return when (model) {
        is FavoriteWordModel -> FavoriteWordEntity(model.id, model.keyword, model.suid, model.dbType, model.folderId, model.date)
        is FavoriteFolderModel -> FavoriteFolderEntity(model.id, model.name, model.date)
    }
}
