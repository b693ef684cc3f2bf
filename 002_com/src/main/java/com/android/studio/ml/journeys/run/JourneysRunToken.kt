package com.android.studio.ml.journeys.run

import com.android.tools.idea.projectsystem.AndroidProjectSystem

/** Runs journeys with the build of a project system of type [P]. */
interface JourneysRunToken<P : AndroidProjectSystem>
