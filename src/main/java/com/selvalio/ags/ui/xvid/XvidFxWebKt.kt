package com.selvalio.ags.ui.xvid
