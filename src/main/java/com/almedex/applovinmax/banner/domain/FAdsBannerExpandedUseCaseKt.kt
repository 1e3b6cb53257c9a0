package com.almedex.applovinmax.banner.domain
