# 第三关 (the third level): follow the spy to the end of the street, never nearer than 70 nor farther than 150
size 1240 320
color 403830
image 0 /map1.png 0 0
image 0 /map1.png 960 0
block 0 0 1240 196
block 0 312 1240 8
sprite tw2.an dj 150 250
script:999{
dialog(跟着他，别靠得太近，也别跟丢了。,tx.an,zj,李青,down)
getTaskStatus(2,rw2)
if(rw2,=,0,998)
}
script:998{
acceptTask(2)
setMirror(tw2.an,1)
wait(5)
setMirror(tw2.an,0)
}
script:700{
getTaskStatus(2,rw2)
if(rw2,=,2,701)
dialog(他进了城门楼，守卫还在巡逻。,tx.an,zj,李青,down)
addhp()
endmap(1,0)
bigmap(2,0)
}
script:701{
endTask(2)
alert(任务完成！得到50两银子。)
acceptTask(4)
dialog(他进了城门楼，守卫还在巡逻。攻进城门楼去！,tx.an,zj,李青,down)
addhp()
endmap(1,0)
bigmap(2,0)
}
