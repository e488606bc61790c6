/*
 * Checks MediaUtils' arithmetic with plain numbers: conversion between frame index and timestamp,
 * rotation sums, and stream skipping.
 */
package com.hihonor.mcs.media.datacenter.livephoto

import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream

class MediaUtilsTest {

    @Test
    fun frameIndexAndTimeStampMapOntoEachOther() {
        // 500 ms of a 1000 ms clip with 30 frames is frame 500×30/1000 = 15, and frame 15 maps
        // back to 500 ms.
        assertEquals(15, MediaUtils.calculateFrameIndex(500, 1000, 30))
        assertEquals(500, MediaUtils.calculateTimeStamp(15, 1000, 30))
        // Out-of-range inputs clamp. 1200 ms would be frame 36 but gives the last frame, 30. Frame
        // 31 gives 1000 ms, frame −2 gives 0, and a zero duration gives frame 0 instead of
        // dividing by zero.
        assertEquals(30, MediaUtils.calculateFrameIndex(1200, 1000, 30))
        assertEquals(1000, MediaUtils.calculateTimeStamp(31, 1000, 30))
        assertEquals(0, MediaUtils.calculateTimeStamp(-2, 1000, 30))
        assertEquals(0, MediaUtils.calculateFrameIndex(500, 0, 30))
    }

    @Test
    fun rotationsAddForPlayAndSubtractForExport() {
        // Play adds: 270 + 90 = 360, which wraps to 0. Export subtracts: 0 − 90 wraps to 270, and
        // 270 − 180 = 90.
        assertEquals(0, MediaUtils.calculateActualRotation(ExifInterface.ORIENTATION_ROTATE_270, 90))
        assertEquals(90, MediaUtils.calculateActualRotation(ExifInterface.ORIENTATION_NORMAL, 90))
        assertEquals(270, MediaUtils.calculateExportDegrees(ExifInterface.ORIENTATION_ROTATE_90, 0))
        assertEquals(90, MediaUtils.calculateExportDegrees(ExifInterface.ORIENTATION_ROTATE_180, 270))
    }

    @Test
    fun skipStreamSkipsNothingOnShortInput() {
        // Asking for 11 bytes of a 10-byte stream returns 0, not the 10 that were there.
        assertEquals(0, MediaUtils.skipStream(ByteArrayInputStream(ByteArray(10)), 11))
        val input = ByteArrayInputStream(ByteArray(10) { it.toByte() })
        assertEquals(4, MediaUtils.skipStream(input, 4))
        // After skipping 4 bytes, the next byte read is the one whose value is 4.
        assertEquals(4, input.read())
    }
}
