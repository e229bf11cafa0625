/*
 * Defines a Koin module that currently registers no definitions.
 */
package app.di

import org.koin.dsl.module

object StorageModule {

    val module = module {
    }
}
