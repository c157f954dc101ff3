package com.pelranor.android.view
