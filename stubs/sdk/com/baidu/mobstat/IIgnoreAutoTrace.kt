// A stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat), which no registry serves: the
// marker interface an activity implements to be left out of automatic page tracking.
package com.baidu.mobstat

interface IIgnoreAutoTrace
