package com.dralevo.aparte.core.sync
