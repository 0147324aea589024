package com.unitvpro

import android.app.Application

class UnitVApp : Application() {
    object Container {
        private val apiClient = ApiClient()
        private val repository = Repository(apiClient)
        fun apiFactory() = apiClient
        fun repository() = repository
    }

    companion object {
        fun container() = Container
    }
}
