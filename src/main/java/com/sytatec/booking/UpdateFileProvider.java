/*
 * Empty FileProvider subclass that serves files through content URIs under its own class.
 */
package com.sytatec.booking;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
