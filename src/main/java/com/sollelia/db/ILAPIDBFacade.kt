package com.sollelia.db

/**
 * A database registered with LAPIDBRegister.
 */
interface ILAPIDBFacade
