package com.pelranor.android.rest
