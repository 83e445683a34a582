/*
 * Runs a 3D billiard table: it owns a Bullet physics world, the table and ball models, an aim line
 * with on-screen indicators, and a state machine (aiming, power, rolling, removal, frame
 * synchronizing) that is driven both by the GameView methods and by touch input. Touches move the
 * selected ball, turn the aim or set power, and releasing in power state strikes the ball. Render
 * then steps physics, pockets balls that sink below the table and reports when every ball has
 * stopped. The contact listener turns ball and border contacts into path events held in pathBuffer
 * and notifies the listeners. In synchronizing state, render applies ball transforms from the shot
 * resolver instead of simulating.
 */
package app.game.scene

import app.game.scene.model.AimLine
import app.game.scene.model.Ball
import app.game.scene.model.BallSet
import app.game.scene.model.PathEvent
import app.game.scene.model.PathEventType
import app.game.scene.model.PhysicsWorld
import app.game.scene.model.PlaneHolder
import app.game.scene.model.RegionQuad
import app.game.scene.model.TableCamera
import app.game.scene.model.TableScene
import app.render.util.ModelUtils
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.environment.PointLight
import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.math.collision.Ray
import com.badlogic.gdx.physics.bullet.collision.ContactListener
import com.badlogic.gdx.physics.bullet.collision.ContactResultCallback
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject
import com.badlogic.gdx.physics.bullet.collision.btCollisionObjectWrapper
import com.badlogic.gdx.physics.bullet.collision.btManifoldPoint
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Disposable
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BilliardTable : GameView, Disposable {

    /**
     * Shared by every instance. Render flips its sign each time the movement indicator's opacity
     * passes 0 or 1, so its value changes at runtime.
     */
    companion object {
        /**
         * Opacity change per second for the pulsing movement indicator. At 0.5, a full fade from 1
         * to 0 takes 2 seconds.
         */
        var fadeSpeed = 0.5f
    }

    /** camera */
    private val camera = TableCamera()

    /**
     * Gates all three touch handlers, which return false while this is off. Only setAimingEnabled
     * and reset change it.
     */
    private var inputEnabled = false
    /**
     * Screen point of the last touch down. Power state measures its drag from here, and touchUp
     * uses it to tell a tap from a drag.
     */
    private var touchDownX = 0
    private var touchDownY = 0
    /**
     * Screen point of the previous accepted drag event. It is used to turn the aim by the angle
     * swept since that event.
     */
    private var lastTouchX = 0
    private var lastTouchY = 0
    private var paused = false

    /** rendering */
    private val modelBatch = ModelBatch()
    /**
     * Lit setup for the table and balls: 70% grey ambient light plus two equal point lights at x =
     * -8 and x = 8, 20 units up.
     */
    private val lightEnvironment = Environment().apply {
        set(ColorAttribute(ColorAttribute.AmbientLight, 0.7f, 0.7f, 0.7f, 1f))
        add(PointLight().set(0.7f, 0.7f, 0.7f, -8f, 0f, 20f, 150f))
        add(PointLight().set(0.7f, 0.7f, 0.7f, 8f, 0f, 20f, 150f))
    }
    /**
     * Full-white ambient light with no point lights. Aim lines and indicator quads are drawn with
     * it, so they show their texture colours unshaded.
     */
    private val flatEnvironment = Environment().apply {
        set(ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f))
    }

    /** physics */
    private val physics = PhysicsWorld()
    /**
     * Only the started and added callbacks are switched on, so Bullet calls just onContactStarted
     * and onContactAdded.
     */
    private val contactListener: ContactListener = object : ContactListener() {
        // Speed of a ball when it first touched a border, keyed by ball number × 100 + border id.
        // For example, ball 3 on border 5 gives key 305.
        private val lastSpeeds = hashMapOf<Int, Float>()
        init {
            enableOnStarted()
            enableOnAdded()
            disableOnDestroyed()
            disableOnProcessed()
            disableOnEnded()
        }

        // Runs for each new contact point. Only ball-border pairs are handled; all other pairs
        // return true at once.
        override fun onContactAdded(colObj0: btCollisionObject?, partId0: Int, index0: Int, colObj1: btCollisionObject?, partId1: Int, index1: Int): Boolean {
            // contact flag 2 marks a ball, 8 marks a border
            val ball = when {
                colObj0?.contactCallbackFlag == 2 -> colObj0
                colObj1?.contactCallbackFlag == 2 -> colObj1
                else -> null
            }
            val border = when {
                colObj0?.contactCallbackFlag == 8 -> colObj0
                colObj1?.contactCallbackFlag == 8 -> colObj1
                else -> null
            }
            if (ball == null || border == null) return true

            // The key assumes border ids stay below 100, so each ball-border pair gets its own
            // key.
            val number = (ball.userData as Ball).number * 100 + border.userData as Int
            val point = Vector3()
            val normal = Vector3()
            // Scans every manifold to find the one holding this exact ball-border pair.
            for (i in 0 until physics.dynamicsWorld.dispatcher.numManifolds) {
                val manifold = physics.dynamicsWorld.dispatcher.getManifoldByIndexInternal(i)
                if ((manifold.body0 == ball || manifold.body1 == ball) && (manifold.body0 == border || manifold.body1 == border)) {
                    // Trims the manifold down to one point. Of the first two points, it removes
                    // the one with the larger distance, which keeps the deeper contact.
                    while (manifold.numContacts > 1) {
                        val p1 = manifold.getContactPoint(0)
                        val p2 = manifold.getContactPoint(1)
                        manifold.removeContactPoint(if (p1.distance > p2.distance) 0 else 1)
                    }
                    if (manifold.numContacts >= 1) {
                        val p = manifold.getContactPoint(0).apply {
                            getPositionWorldOnB(point)
                            getNormalWorldOnB(normal)
                        }
                        // Only contacts with |x| ≤ 0.46 and |y| ≥ 5 get the speed-loss check
                        // below; contacts elsewhere on the border are left to the solver.
                        if (point.x in -0.46f..0.46f && (point.y >= 5f || point.y <= -5f)) {
                            val currentSpeed = (ball.userData as Ball).body.linearVelocity.len()
                            // On the first frame of the contact, the current speed is stored. From
                            // the third frame on (lifeTime > 1), it is compared with that stored
                            // speed.
                            if (p.lifeTime == 0) {
                                lastSpeeds[number] = currentSpeed
                            } else if (p.lifeTime > 1) {
                                val previousSpeed = lastSpeeds[number] ?: 0f
                                val threshold = previousSpeed / 4f
                                // Applies when the ball has lost more than three quarters of its
                                // speed. For example, with a stored speed of 8 the threshold is 2,
                                // so a current speed of 1.5 triggers an impulse of 8 along the
                                // contact normal. The stored speed is then zeroed so later frames
                                // in the same contact do not push again.
                                if (currentSpeed < threshold) {
                                    val reflectionVector = normal.scl(previousSpeed)
                                    (ball.userData as Ball).body.applyCentralImpulse(reflectionVector)
                                    lastSpeeds[number] = 0f
                                }
                            }
                        }
                    }
                }
            }
            return true
        }

        // Called once when a pair starts touching. The ball-ball case is tested first; a
        // ball-border pair is handled only when the pair is not two balls.
        override fun onContactStarted(colObj0: btCollisionObject, match0: Boolean, colObj1: btCollisionObject, match1: Boolean) {

            val ball = when {
                colObj0.contactCallbackFlag == 2 -> colObj0
                colObj1.contactCallbackFlag == 2 -> colObj1
                else -> null
            }
            val border = when {
                colObj0.contactCallbackFlag == 8 -> colObj0
                colObj1.contactCallbackFlag == 8 -> colObj1
                else -> null
            }

            // Two balls touching. Events and sounds are recorded only if at least one of them is
            // moving, so balls that are resting or just placed stay silent.
            if (colObj0.contactCallbackFlag == 2 && colObj1.contactCallbackFlag == 2) {
                val ball1 = colObj0.userData as Ball
                val ball2 = colObj1.userData as Ball
                if (ball1.body.linearVelocity.len2() != 0f || ball2.body.linearVelocity.len2() != 0f) {
                    // Two mirrored events are written, one per ball. Each event names the other
                    // ball and any border that the other ball is touching at that moment (-1 for
                    // none).
                    pathBuffer.add(PathEvent(PathEventType.BALL_TOUCHED).apply {
                        ballNumber = ball1.number
                        position.set(ball1.position)
                        touchedBallNumber = ball2.number
                        touchedBallPosition.set(ball2.position)
                        touchedBorderNumber = findTouchedBorder(colObj1)
                    })
                    pathBuffer.add(PathEvent(PathEventType.BALL_TOUCHED).apply {
                        ballNumber = ball2.number
                        position.set(ball2.position)
                        touchedBallNumber = ball1.number
                        touchedBallPosition.set(ball1.position)
                        touchedBorderNumber = findTouchedBorder(colObj0)
                    })
                    // Collision strength is the faster of the two speeds.
                    val velocity = max(ball1.body.linearVelocity.len(), ball2.body.linearVelocity.len())
                    // The id is the two numbers joined smallest first, so the order of the pair
                    // does not matter. Balls 12 and 3 give "312".
                    val id = "${min(ball1.number, ball2.number)}${max(ball1.number, ball2.number)}"
                    collisionListeners.forEach { it.onBallCollision(id, velocity) }
                }
            } else if (ball != null && border != null) {
                val ball1 = ball.userData as Ball
                val velocity = ball1.body.linearVelocity.len()
                if (velocity != 0f) {
                    // A ball outside tableBounds that hits a border faster than 2 has its speed
                    // capped at 2, keeping its direction.
                    if (!TableScene.tableBounds.contains(ball1.position.x, ball1.position.y) && velocity > 2f) {
                        ball1.body.linearVelocity = ball1.body.linearVelocity.setLength(2f)
                    }
                    val borderNumber = border.userData as Int
                    pathBuffer.add(PathEvent(PathEventType.BORDER_TOUCHED).apply {
                        ballNumber = ball1.number
                        position.set(ball1.position)
                        touchedBorderNumber = borderNumber
                    })
                    borderListeners.forEach {
                        it.onBorderTouched(ball1.number, velocity)
                    }
                }
            }
        }

    }

    /** table model */
    private val table = TableScene()

    /** balls models */
    private val ballSet = BallSet()
    /**
     * Balls currently on the table and in the physics world, a subset of ballSet.balls. moveBall
     * adds to it and takeBallFromTable removes from it.
     */
    private val tableBalls = Array<Ball>(BallSet.ballNumbers.size)
    /**
     * Ordered list of one shot's events, with an initial capacity of 9999. touchUp clears it when
     * a shot starts, the contact listener appends touches, and render appends end positions.
     */
    private val pathBuffer = Array<PathEvent>(true, 9999)
    override fun getPathBuffer() = pathBuffer

    /** aiming line */
    private val cue = AimLine(camera)

    /** point where the aiming line hits another ball */
    private val cueTarget = Vector3()
    /**
     * True only when the aim ray hits another ball whose hit point lies inside
     * TableScene.innerBounds. updateCue sets it.
     */
    private var cursorVisible = false

    /**
     * Reports x = 0 and y = 0 when no ball is selected.
     */
    override fun getAimingData() = GameView.AimingData(
            selectedBall?.position?.x ?: 0f,
            selectedBall?.position?.y ?: 0f,
            cue.angle,
            power
        )

    /** cue indicator */
    private val cueIndicator = RegionQuad(8f, 0.25f, "cue")

    /** cursor indicator */
    private val cursorIndicator = RegionQuad(0.7f, 0.7f, "cursor")

    /** white cue ball drag indicator */
    private val movementIndicator = RegionQuad(1.8f, 1.8f, "movement_indicator")

    /** removal indicator */
    private val removalIndicator = RegionQuad(1f, 1f, "removal_indicator")

    var selectedBall: Ball? = null
        private set

    var state = State.UNDEFINED
        private set

    override fun getSelectedBallNumber() = selectedBall?.number
    override fun getTableBounds(): Rectangle = TableScene.tableBounds
    /**
     * Returns 0 when the table holds no balls.
     */
    override fun getMaxSquaredSpeed() = tableBalls.maxOfOrNull { it.body.linearVelocity.len2() } ?: 0f
    override fun getPocketedBallCount() = pocketedCount
    override fun getBallRadius() = 0.34f

    /**
     * Every write goes through setPower, which clamps the value to this range.
     */
    var power = 0f // 0..4
        private set
    /**
     * -1 until a shot has been made, and again after reset.
     */
    private var lastShotBallId = -1
    private var dragging = false
    /**
     * Counts balls pocketed since the last shot started. touchUp zeroes it on each strike.
     */
    private var pocketedCount = 0

    /**
     * States are changed by the enter... methods, by touchUp (power to rolling), by render
     * (rolling to undefined) and by reset.
     */
    enum class State {
        UNDEFINED, AIMING, POWER, ROLLING, REMOVAL, FRAME_SYNCHRONIZING
    }

    /**
     * Table bodies join collision group 4 with mask 2, so they collide only with balls. Balls are
     * added with group 2 and mask 6, so they collide with each other and with the table.
     */
    init {
        table.staticBodies.forEach { physics.dynamicsWorld.addRigidBody(it, 4, 2) }
    }

    /**
     * Each enter method returns early if the state is already set, so repeated calls do not reset
     * power or selection.
     */
    override fun enterPowerState() {
        if (state == State.POWER) return
        Gdx.app.log(logTag, "power")
        state = State.POWER
        if (power > 0f) setPower(0f)
    }

    override fun enterUndefinedState() {
        if (state == State.UNDEFINED) return
        Gdx.app.log(logTag, "undefined")
        state = State.UNDEFINED

    }

    /**
     * Resets the balls and picks the first dirty ball if nothing is selected.
     */
    override fun enterRemovalState() {
        if (state == State.REMOVAL) return
        Gdx.app.log(logTag, "removal")
        state = State.REMOVAL
        ballSet.resetBalls()
        if (selectedBall == null) selectNextBall()
    }

    /**
     * Zeroes any leftover power and picks a ball if none is selected. Selection only succeeds in
     * aiming or removal state, so the state must be set first.
     */
    override fun enterAimingState() {
        if (state == State.AIMING) return
        Gdx.app.log(logTag, "aiming")
        state = State.AIMING
        if (power > 0f) setPower(0f)
        if (selectedBall == null) selectNextBall()
    }

    override fun enterSynchronizingState() {
        if (state == State.FRAME_SYNCHRONIZING) return
        Gdx.app.log(logTag, "synchronizing")
        state = State.FRAME_SYNCHRONIZING
        ballSet.resetBalls()
    }

    /**
     * Cycles from the ball after the current one, wrapping around, and selects the first dirty
     * ball. With no selection, indexOf gives -1, so the search starts at index 0. For example,
     * with 3 balls and index 2 selected, it tries indices 0, 1, 2. If no ball is dirty, the
     * selection stays as it was.
     */
    override fun selectNextBall() {
        if (state != State.AIMING && state != State.REMOVAL) return
        var i = tableBalls.indexOf(selectedBall) + 1
        repeat(tableBalls.size) {
            if (i < 0 || i >= tableBalls.size) i = 0
            val ball = tableBalls[i]
            if (selectBall(ball)) return
            i++
        }
    }

    /**
     * Only balls marked dirty can be selected. On success the aim line is moved to the new ball.
     */
    private fun selectBall(ball: Ball): Boolean {
        if (!ball.dirty) return false
        Gdx.app.log(logTag, "selected ball: ${ball.number}")
        selectedBall = ball
        updateCue(false)
        return true
    }

    /**
     * Applies an aim that comes from outside. Aim listeners are removed while setPower and
     * updateCue run, so they are not called back with the aim they supplied, and they are restored
     * at the end.
     */
    override fun setAim(cueBallX: Float, cueBallY: Float, cueAngle: Float, power: Float) {
        val listeners = LinkedList(aimListeners)
        aimListeners.clear()
        selectedBall?.place(cueBallX, cueBallY)
        cue.angle = cueAngle
        cue.updateLines()
        setPower(power)
        updateCue(false)
        physics.dynamicsWorld.synchronizeMotionStates()
        aimListeners.addAll(listeners)
    }

    override fun selectBall(ballNumber: Int): Boolean {
        val ball = tableBalls.firstOrNull { it.number == ballNumber } ?: return false
        return selectBall(ball)
    }

    /**
     * Tests the point at height 0.34 (one ball radius) against every ball. It is free only if each
     * centre is more than 0.68 (two radii) away. It returns true on an empty table.
     */
    override fun isPositionFree(x: Float, y: Float): Boolean {
        return tableBalls.all { it.position.dst(x, y, 0.34f) > 0.68f }
    }

    /**
     * The pick ray is normalised before the sphere tests. Spheres of radius 0.51 are used, wider
     * than the ball. The first hit in tableBalls order is returned, not the nearest.
     */
    fun pickBall(x: Int, y: Int): Ball? {
        val pickRay = camera.getPickRay(x.toFloat(), y.toFloat())
        pickRay.direction.nor()
        val selected = tableBalls.any {
            Intersector.intersectRaySphere(pickRay, it.position, 0.51f, null)
        }
        return if (selected) tableBalls.find {
            Intersector.intersectRaySphere(pickRay, it.position, 0.51f, null)
        } else null
    }

    override fun getBalls(): Iterable<GameView.BallData> =
        tableBalls.map { GameView.BallData(it.number, it.position, it.rotation) }

    /**
     * The pocket listeners are called from render whenever a ball is pocketed.
     */
    private val ballSelectListeners: MutableList<GameView.PocketListener> = LinkedList()
    private val aimListeners: MutableList<GameView.AimingListener> = LinkedList()
    private val stopListeners: MutableList<GameView.StopListener> = LinkedList()
    private val shotListeners: MutableList<GameView.ShotListener> = LinkedList()
    private val borderListeners: MutableList<GameView.BorderListener> = LinkedList()
    private val collisionListeners: MutableList<GameView.CollisionListener> = LinkedList()
    private val motionListeners: MutableList<GameView.FrameListener> = LinkedList()
    override fun getPocketListeners() = ballSelectListeners
    override fun getAimListeners() = aimListeners
    override fun getStopListeners() = stopListeners
    override fun getShotListeners() = shotListeners
    override fun getBorderListeners() = borderListeners
    override fun getCollisionListeners() = collisionListeners
    override fun getFrameListeners() = motionListeners

    override fun setBalls(data: Iterable<GameView.BallData>) {
        applyFrame(data)
    }

    /**
     * Works on any ball in the set, on the table or not. Unknown numbers are ignored.
     */
    override fun setCueOffset(ballNumber: Int, offset: Vector2) {
        ballSet.balls.firstOrNull { it.number == ballNumber }?.cueOffset?.set(offset.x, offset.y)
    }

    /**
     * If the ball is not on the table, it is taken from ballSet and its body joins the world
     * (group 2, mask 6) before it is placed. An unknown number does nothing.
     */
    override fun moveBall(ballNumber: Int, newX: Float, newY: Float) {
        Gdx.app.log(logTag, "putBallOnTable: $ballNumber, $newX, $newY")
        if (tableBalls.none { it.number == ballNumber }) {
            ballSet.balls.firstOrNull { it.number == ballNumber }?.let {
                tableBalls.add(it)
                physics.dynamicsWorld.addRigidBody(it.body, 2, 6)
            }
        }
        tableBalls.firstOrNull { it.number == ballNumber }?.place(newX, newY)
        physics.dynamicsWorld.synchronizeMotionStates()
    }

    /**
     * Returns false if the ball is not on the table. It clears the selection first when the
     * removed ball is the selected one.
     */
    override fun takeBallFromTable(ballNumber: Int): Boolean {
        Gdx.app.log(logTag, "takeBallFromTable: $ballNumber")
        return tableBalls.firstOrNull { it.number == ballNumber }?.let { b ->
            if (selectedBall == b) selectedBall = null
            physics.dynamicsWorld.removeRigidBody(b.body)
            tableBalls.removeValue(b, true)
            physics.dynamicsWorld.synchronizeMotionStates()
            true
        } ?: false
    }

    override fun getCueOffset(ballNumber: Int): Vector2? {
        return ballSet.balls.firstOrNull { it.number == ballNumber }?.cueOffset
    }

    override fun setAimingEnabled(enabled: Boolean) {
        inputEnabled = enabled
    }

    /**
     * Returns false when paused or when input is disabled. Otherwise it always resets dragging and
     * returns true.
     */
    override fun touchUp(screenX: Int, screenY: Int): Boolean {
        if (paused || !inputEnabled) return false
        when (state) {
            State.AIMING, State.REMOVAL -> {
                // A release within 10 px of the touch-down point on both axes, without dragging,
                // counts as a tap and selects the tapped ball if it is dirty.
                if (!dragging && abs(touchDownX - screenX) < 10 && abs(touchDownY - screenY) < 10) {
                    pickBall(screenX, screenY)?.let {
                        selectBall(it)
                    }
                }
                dragging = false
            }
            State.POWER -> {
                // A release with zero power does not shoot.
                if (power > 0) {
                    // Power is saved before setPower(0f) resets it for the cue display.
                    val shotPower = power
                    setPower(0f)
                    val powerFraction = shotPower / 4f
                    // The impulse grows linearly from 5.6 to 145.6. For example, power 2 gives 0.5
                    // × 140 + 5.6 = 75.6.
                    val impulse = powerFraction * 140f + 5.6f
                    // Starts a new path record with each ball's start position.
                    pathBuffer.clear()
                    tableBalls.forEach {
                        pathBuffer.add(PathEvent(PathEventType.START_POSITION).apply {
                            ballNumber = it.number
                            position.set(it.position)
                        })
                    }
                    shotListeners.forEach { it.onStrike(powerFraction) }
                    selectedBall?.also { ball ->
                        val rollingPoint = Vector3(0f, 0f, 0f)
                        // A non-zero cue offset strikes the ball off centre. A ray parallel to the
                        // aim is started two radii behind the ball and shifted sideways. Where it
                        // meets the ball's surface, relative to the centre, becomes the point the
                        // impulse acts on, which adds spin.
                        if (ball.cueOffset.len() > 0f) {
                            val contactPoint = cue.directionRay
                            val iv = Vector3()
                            val up = Vector3(contactPoint.direction)
                            val cueDirection = Vector3(-contactPoint.direction.x, -contactPoint.direction.y, -contactPoint.direction.z)
                            val v0 = cueDirection.setLength(ballRadius * 2).add(ball.position)
                            val v = ball.cueOffset
                            val rollAngle = MathUtils.atan2(v.y, v.x) * MathUtils.radiansToDegrees

                            // Sideways offset perpendicular to the aim, turned about the aim by
                            // the offset's angle and scaled to |offset| × ballRadius.
                            val v1 = Vector3(up).crs(Vector3.Z).rotate(up, -rollAngle).setLength(ball.cueOffset.len() * ballRadius)
                            val v2 = Vector3(v1).add(v0)

                            val v3 = Ray(v2, contactPoint.direction).apply {
                                direction.nor()
                            }
                            Intersector.intersectRaySphere(v3, ball.position, ballRadius, iv)

                            iv.sub(ball.position)
                            rollingPoint.set(iv)
                        }
                        // The impulse points along the aim direction. With no offset, rollingPoint
                        // stays at the centre.
                        val impulseVector = Vector3(cue.directionRay.direction).setLength(impulse)
                        ball.body.applyImpulse(impulseVector, rollingPoint)
                    }
                    lastShotBallId = selectedBall?.number ?: -1
                    pocketedCount = 0
                    // The state changes to rolling last, so render starts simulating on the next
                    // frame.
                    ballSet.resetBalls()
                    state = State.ROLLING
                }
            }
            else -> {}
        }
        dragging = false
        return true
    }

    /**
     * Acts only in aiming or power state. Drags whose point on the zero plane falls outside
     * tableBounds are ignored, and in that case the last touch point is not updated.
     */
    override fun touchDragged(screenX: Int, screenY: Int): Boolean {
        if (paused || !inputEnabled) return false
        if (state != State.AIMING && state != State.POWER ) return false
        val v = Vector3()
        val pickRay = camera.getPickRay(screenX.toFloat(), screenY.toFloat())
        Intersector.intersectRayPlane(pickRay, PlaneHolder.zeroPlane, v)
        if (TableScene.tableBounds.contains(v.x, v.y)) {
            val worldPos = Vector3()
            val lastPoint = Vector2()
            val point = Vector2()
            when (state) {
                // Dragging the selected ball moves it, with x and y clamped to that ball's bounds
                // rectangle.
                State.AIMING -> if (dragging) {
                    selectedBall?.also { ball ->
                        val x = when {
                            v.x < ball.bounds.x -> ball.bounds.x
                            v.x > ball.bounds.x + ball.bounds.width -> ball.bounds.x + ball.bounds.width
                            else -> v.x
                        }
                        val y = when {
                            v.y < ball.bounds.y -> ball.bounds.y
                            v.y > ball.bounds.y + ball.bounds.height -> ball.bounds.y + ball.bounds.height
                            else -> v.y
                        }
                        ball.place(x, y)
                        updateCue(false)
                    }
                } else {
                    // Without dragging, the aim turns by the angle between the vectors from the
                    // cue origin to the current point and to the previous point.
                    Intersector.intersectRayPlane(camera.getPickRay(lastTouchX.toFloat(), lastTouchY.toFloat()), PlaneHolder.zeroPlane, worldPos)
                    val prev = lastPoint.set(v.x, v.y).sub(cue.origin.x, cue.origin.y)
                    val next = point.set(worldPos.x, worldPos.y).sub(cue.origin.x, cue.origin.y)
                    val change = prev.angleDeg(next)
                    cue.angle += change
                    cue.updateLines()
                    updateCue(false)
                }
                State.POWER -> {
                    // Power is the drag from the touch-down point, projected onto the cue
                    // direction, reversed and scaled by 0.9. For example, at cue angle 0 a drag of
                    // 3 units toward -x gives cos 180° = -1, so the power is 3 × 0.9 = 2.7.
                    // Dragging forward gives a negative value, which clamps to 0.
                    Intersector.intersectRayPlane(camera.getPickRay(touchDownX.toFloat(), touchDownY.toFloat()), PlaneHolder.zeroPlane, worldPos)
                    val p = point.set(v.x, v.y).sub(worldPos.x, worldPos.y)
                    val change = MathUtils.cosDeg(p.angleDeg() - cue.angle)
                    setPower(-(p.len() * change) * 0.9f)
                }
                else -> {}
            }
            lastTouchX = screenX
            lastTouchY = screenY
        }
        return true
    }

    override fun touchDown(screenX: Int, screenY: Int): Boolean {
        if (paused || !inputEnabled) return false
        touchDownX = screenX
        touchDownY = screenY
        lastTouchX = screenX
        lastTouchY = screenY
        // A drag starts only when the selected ball is in play and the touch lands on that same
        // ball.
        selectedBall?.also { ball ->
            if (ball.inPlay) {
                pickBall(screenX, screenY)?.also {
                    if (ball == it) dragging = true
                }
            }
        }
        return true
    }

    override fun setShotResolver(resolver: GameView.ShotResolver) {
        frameSource = resolver
    }

    override fun getLastShotBallNumber(): Int {
        return lastShotBallId
    }

    /**
     * Unknown numbers are ignored. A null bounds leaves the ball's current bounds in place.
     */
    override fun setBallState(ballNumber: Int, dirty: Boolean, inPlay: Boolean, bounds: Rectangle?) {
        ballSet.balls.firstOrNull { it.number == ballNumber }?.also { ball ->
            ball.dirty = dirty
            ball.inPlay = inPlay
            bounds?.also { ball.bounds = it }
        }
    }

    override fun pause() {
        Gdx.app.log(logTag, "pause")
        paused = true

    }

    override fun resume() {
        Gdx.app.log(logTag, "resume")
        paused = false

    }

    override fun render(deltaTime: Float) {
        if (!paused) when (state) {
            State.ROLLING -> {
                // The frame time is capped at 0.025 s and split into up to 6 fixed substeps. For
                // example, a 0.05 s frame simulates 0.025 s in steps of about 0.0042 s.
                val step = deltaTime.coerceAtMost(0.025f)
                physics.dynamicsWorld.stepSimulation(step, 6, step / 6)

                fadeTimer += deltaTime
                // Pocket and stop checks run once per 0.2 s of accumulated time, not on every
                // frame.
                if (fadeTimer > pocketInterval) {
                    fadeTimer = 0f
                    // A ball whose centre falls below z = -0.34 (one radius under the zero plane)
                    // is pocketed: it is removed, counted and reported.
                    tableBalls.filter { it.position.z < -0.34f }.forEach {
                        Gdx.app.log(logTag, "in pocket: ${it.number}")
                        takeBallFromTable(it.number)
                        pocketedCount++
                        ballSelectListeners.forEach { listener -> listener.onBallPocketed(it.number) }
                    }
                    // Calls stop() on every ball slower than a squared speed of 0.001. The shot
                    // ends when that count equals the number of balls on the table, which includes
                    // the empty table.
                    if (tableBalls.filter { it.body.linearVelocity.len2() <= 0.001f }.map { it.stop() }.size == tableBalls.size) {
                        Gdx.app.log(logTag, "balls stopped")
                        state = State.UNDEFINED
                        // The state becomes undefined before stepPhysics so the final settle step
                        // runs outside the rolling branch. End positions are recorded after that
                        // step.
                        stepPhysics()
                        tableBalls.forEach {
                            pathBuffer.add(PathEvent(PathEventType.END_POSITION).also { p ->
                                p.ballNumber = it.number
                                p.position.set(it.position)
                            })
                        }
                        stopListeners.forEach { it.onStrikeFinished() }
                        updateCue(false)
                    }
                }
                if (motionListeners.size > 0) {
                    // Each frame, frame listeners receive only the balls still moving, and are
                    // skipped when none are moving.
                    val data = tableBalls.filter { it.body.linearVelocity.len2() > 0.001f }.map { GameView.BallData(it.number, it.position, it.rotation) }
                    if (data.size > 0) motionListeners.onEach { it.onFrame(deltaTime, data) }
                }
            }
            // While synchronizing, the resolver supplies the ball poses and physics is not
            // stepped. A null resolver or a null response leaves the balls where they are.
            State.FRAME_SYNCHRONIZING -> frameSource?.resolve(deltaTime)?.let { response ->
                applyFrame(response.ballsData, response.alpha)
            }
            else -> {}
        }

        // draw 3d
        modelBatch.begin(camera)
        modelBatch.render(table.instances, lightEnvironment)
        modelBatch.render(tableBalls, lightEnvironment)
        // Aim lines and indicators are drawn only while aiming or in power state with a selected
        // ball, or in removal state with a selected ball.
        when (state) {
            State.AIMING, State.POWER -> selectedBall?.also { ball ->
                modelBatch.render(cue.lines, flatEnvironment)
                modelBatch.render(cueIndicator.instances, flatEnvironment)
                if (cursorVisible) {
                    modelBatch.render(cursorIndicator.instances, flatEnvironment)
                }
                if (ball.inPlay) {
                    // The opacity moves by deltaTime × fadeSpeed each frame. When it passes 0 or 1
                    // it is clamped and the direction is flipped, so the indicator pulses.
                    val blending = movementIndicator.instances[0].materials[0].get(BlendingAttribute.Type) as BlendingAttribute
                    var opacity = blending.opacity
                    opacity -= deltaTime * fadeSpeed
                    blending.opacity = opacity
                    if (opacity < 0f) {
                        blending.opacity = 0f
                        fadeSpeed = -fadeSpeed
                    } else if (opacity > 1f) {
                        blending.opacity = 1f
                        fadeSpeed = -fadeSpeed
                    }
                    modelBatch.render(movementIndicator.instances, flatEnvironment)
                }
            }
            State.REMOVAL -> selectedBall?.also {
                modelBatch.render(removalIndicator.instances, flatEnvironment)
            }
            else -> {}
        }
        modelBatch.end()
    }

    /**
     * Set through setShotResolver and cleared by dispose.
     */
    var frameSource: GameView.ShotResolver? = null

    private var fadeTimer = 0f
    private val pocketInterval = 0.2f

    /**
     * Stops every ball in the set, clears forces, then runs one 0.025 s step in six substeps and
     * syncs motion states, so the bodies settle where they lie.
     */
    private fun stepPhysics() {
        ballSet.balls.forEach { it.stop() }
        physics.dynamicsWorld.clearForces()
        val deltaTime = 0.025f.coerceAtMost(100f)
        val iterations = 6
        val fixedTimeStep = deltaTime / 6
        physics.dynamicsWorld.stepSimulation(deltaTime, iterations, fixedTimeStep)
        physics.dynamicsWorld.synchronizeMotionStates()
    }

    /**
     * Removes every ball from the table and leaves nothing selected. The selection is cleared
     * first, so setPower's updateCue returns without moving indicators.
     */
    override fun reset() {
        Gdx.app.log(logTag, "reset")
        state = State.UNDEFINED
        inputEnabled = false
        paused = false
        selectedBall = null
        ballSet.balls.forEach { takeBallFromTable(it.number) }
        ballSet.resetBalls()
        pathBuffer.clear()
        setPower(0f)
        cue.angle = 0f
        cue.updateLines()
        stepPhysics()
        lastShotBallId = -1
        pocketedCount = 0
    }

    /**
     * For each frame entry whose ball is on the table, the body is moved to the given pose. With 0
     * < alpha < 1 it moves only part of the way from the current pose: alpha 0.25 covers a quarter
     * of the distance and rotation. Any other alpha jumps straight to the target.
     */
    private fun applyFrame(frames: Iterable<GameView.BallData>, alpha: Float = 1f) {
        val transform = Matrix4()
        frames.forEach { frame ->
            tableBalls.firstOrNull { it.number == frame.number }?.also { ball ->
                val nextPos = Vector3(frame.pos)
                val nextRot = Quaternion(frame.rot)
                if (alpha > 0f && alpha < 1f) {
                    nextPos.set(ball.position.lerp(nextPos, alpha))
                    nextRot.set(ball.rotation.slerp(nextRot, alpha))
                }
                transform.idt()
                transform.rotate(nextRot)
                transform.setTranslation(nextPos)
                ball.transform.set(transform)
                ball.body.proceedToTransform(ball.transform)
            }
        }
        physics.dynamicsWorld.synchronizeMotionStates()
    }

    /**
     * With keepTarget false, the aim origin moves to the selected ball and the target cursor is
     * recomputed. With true, only the indicators are moved. Either way the aim listeners are
     * notified, and nothing happens without a selected ball.
     */
    private fun updateCue(keepTarget: Boolean) {
        val ball = selectedBall ?: return
        if (!keepTarget) {
            cue.origin.set(ball.position)
            cue.updateLines()

            val v2 = Vector3()
            tableBalls.filter { it != ball }.map {
                val v = Vector3()
                // Each other ball is tested with radius two radii, which is where the selected
                // ball's centre would meet it. Misses are given Float.MAX_VALUE so the nearest
                // real hit wins the minimum. If no other balls exist, cursorVisible and cueTarget
                // keep their previous values.
                val hit = Intersector.intersectRaySphere(cue.directionRay, it.position, ballRadius * 2, v)
                val distance = v2.set(v).sub(cue.aimRay.origin).len2()
                (if (hit) distance else Float.MAX_VALUE) to v
            }.toMap().minByOrNull { it.key }?.let { pair ->
                cursorVisible = pair.key < Float.MAX_VALUE && TableScene.innerBounds.contains(pair.value.x, pair.value.y)
                cueTarget.set(pair.value)
            }

            cursorIndicator.instances.first().transform.setTranslation(Vector3(cueTarget).run {
                // The target is projected to the screen and picked back onto the raised plane, so
                // the cursor sits on that plane. The y value is flipped because project returns
                // bottom-left screen coordinates while getPickRay takes top-left ones.
                val screen = camera.project(this)
                val ray = camera.getPickRay(screen.x, Gdx.graphics.height - screen.y)
                val iv = Vector3()
                Intersector.intersectRayPlane(ray, PlaneHolder.raisedPlane, iv)
                iv
            })
        }

        // The cue quad is placed at the origin on the raised plane, turned to the aim angle, then
        // pulled back along its own -x by 4.8 + power. Power 0 gives 4.8 and full power gives 8.8.
        cueIndicator.instances.first().transform.apply {
            idt()
            translate(Vector3(cue.origin).run {
                ModelUtils.unprojectToPlane(camera, this, PlaneHolder.raisedPlane)
            })
            rotate(Vector3.Z, cue.angle)
            translate(-(4.8f + power), 0f, 0f)
        }

        // The movement indicator is moved only for balls in play. The removal indicator is always
        // moved.
        if (ball.inPlay) movementIndicator.instances.first().transform.setTranslation(Vector3(ball.position).run {
            ModelUtils.unprojectToPlane(camera, ball.position, PlaneHolder.raisedPlane)
        }) else Unit

        removalIndicator.instances.first().transform.setTranslation(Vector3(ball.position).run {
            ModelUtils.unprojectToPlane(camera, ball.position, PlaneHolder.raisedPlane)
        })

        aimListeners.forEach { it.onAiming(aimingData) }
    }

    /**
     * Clamps the value to 0..4: 5.2 becomes 4 and -1 becomes 0. It then refreshes the indicators
     * without recomputing the target.
     */
    private fun setPower(value: Float) {
        power = when {
            value > 4f -> 4f
            value < 0 -> 0f
            else -> value
        }
        updateCue(true)
    }

    /**
     * The contact listener is disabled before it is disposed and before the world is freed, so the
     * physics world no longer calls back into it.
     */
    override fun dispose() {
        Gdx.app.log(logTag, "dispose")
        shotListeners.clear()
        stopListeners.clear()
        ballSelectListeners.clear()
        aimListeners.clear()
        motionListeners.clear()

        frameSource = null

        table.staticBodies.forEach(physics.dynamicsWorld::removeRigidBody)
        ballSet.balls.forEach { takeBallFromTable(it.number) }
        contactListener.disable()
        contactListener.dispose()

        physics.dispose()
        table.dispose()
        ballSet.dispose()
        cue.dispose()
        cueIndicator.dispose()
        cursorIndicator.dispose()
        movementIndicator.dispose()
        removalIndicator.dispose()
        modelBatch.dispose()
    }

    // reports whether the tested pair of objects is in contact
    private class ProximityCallback : ContactResultCallback() {
        /**
         * Set from the last result reported for the tested pair: true when that contact's distance
         * is below 0.034.
         */
        var hit = false
        override fun addSingleResult(
            cp: btManifoldPoint,
            colObj0Wrap: btCollisionObjectWrapper,
            partId0: Int,
            index0: Int,
            colObj1Wrap: btCollisionObjectWrapper,
            partId1: Int,
            index1: Int
        ): Float {
            hit = cp.distance < 0.034f
            return 0f
        }
    }

    /**
     * Tests the given object against each border body and returns the id stored in the first
     * border it touches within 0.034, or -1 if it touches none.
     */
    private fun findTouchedBorder(obj: btCollisionObject): Int {
        table.borderBodies.forEach { body ->
            val callback = ProximityCallback()
            callback.setClosestDistanceThreshold(0.034f)
            physics.dynamicsWorld.contactPairTest(obj, body, callback)
            callback.dispose()
            if (callback.hit) return body.userData as Int
        }
        return -1
    }

    /**
     * Tag used for every Gdx.app.log call in this class.
     */
    private val logTag = BilliardTable::class.java.simpleName

}
