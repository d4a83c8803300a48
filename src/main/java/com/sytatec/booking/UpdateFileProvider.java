package com.sytatec.booking;

import q.b_2;

/**
 * Adds no behaviour of its own. Everything comes from b_2.
 */
public final class UpdateFileProvider extends b_2 {}
