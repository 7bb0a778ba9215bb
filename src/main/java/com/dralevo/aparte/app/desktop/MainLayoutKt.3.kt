package com.dralevo.aparte.app.desktop
