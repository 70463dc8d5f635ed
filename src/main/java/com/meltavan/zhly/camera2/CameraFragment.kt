package com.meltavan.zhly.camera2

import androidx.fragment.app.Fragment

class CameraFragment : Fragment()
