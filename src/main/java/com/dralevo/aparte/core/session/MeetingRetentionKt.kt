package com.dralevo.aparte.core.session
