/*
 * Which kind of backend a StoreClient is: app store, web or license.
 */
package com.dralevo.aparte.licensing

enum class StoreKind {
    APP_STORE,
    WEB,
    LICENSE,
}
