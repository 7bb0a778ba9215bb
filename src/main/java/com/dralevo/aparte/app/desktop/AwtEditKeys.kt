package com.dralevo.aparte.app.desktop

/**
 * [EditKeys] for the real window, backed by [EditCommands].
 */
internal object AwtEditKeys : EditKeys {
    /**
     * Both methods forward to EditCommands, so their coverage always agrees.
     */
    override fun handles(command: MenuCommand): Boolean = EditCommands.handles(command)

    override fun send(command: MenuCommand) { EditCommands.send(command) }
}
