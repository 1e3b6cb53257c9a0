package com.almedex.applovinmax.segmentation.byadunit

//Wrapper for FADSData Segmentation by adUnit parameters
data class SegmentationByAdUnitParams(val floorFrom: Double, val floorTo: Double, val adUnit: String)
